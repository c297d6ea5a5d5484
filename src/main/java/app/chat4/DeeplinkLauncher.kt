package app.chat4

import android.content.Intent
import app.deeplink.Deeplink
import app.extensions.android.createBrowserIntent
import app.links.UrlDeeplink
import app.navigation.DeeplinkNavigator
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

/**
 * The "external" navigator: a [UrlDeeplink] leaves the app, opened by the default browser, or by
 * whatever app views its address when there is no browser.
 */
class DeeplinkLauncher : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(UrlDeeplink::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        if (deeplink !is UrlDeeplink) return
        val activity = router.activity ?: return
        val intent = createBrowserIntent(activity, deeplink.uri)
            ?: Intent(Intent.ACTION_VIEW, deeplink.uri)
        runCatching { activity.startActivity(intent) }
    }
}
