package app.chat4

import android.content.Intent
import android.net.Uri
import app.deeplink.Deeplink
import app.extensions.android.createBrowserIntent
import app.links.UrlDeeplink
import app.navigation.DeeplinkNavigator
import com.bluelinelabs.conductor.Router
import contactinfo.EmailAddress
import contactinfo.LinkUri
import contactinfo.PhoneNumber
import kotlin.reflect.KClass

/**
 * The "external" navigator: a [UrlDeeplink] or [LinkUri] leaves the app, opened by the default browser, or by
 * whatever app views its address when there is no browser; a [PhoneNumber] opens the dialer, an [EmailAddress]
 * a mail app.
 */
class DeeplinkLauncher : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(UrlDeeplink::class, LinkUri::class, PhoneNumber::class, EmailAddress::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        val activity = router.activity ?: return
        val uri = (deeplink as? UrlDeeplink)?.uri ?: (deeplink as? LinkUri)?.uri
        val intent = when {
            uri != null -> createBrowserIntent(activity, uri) ?: Intent(Intent.ACTION_VIEW, uri)
            deeplink is PhoneNumber -> Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", deeplink.phone, null))
            deeplink is EmailAddress -> Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", deeplink.email, null))
            else -> return
        }
        runCatching { activity.startActivity(intent) }
    }
}
