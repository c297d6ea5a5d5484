/*
 * Opens the share screen for IntentParcel deeplinks, passing along the carried intent; the when
 * has no other branches, so other deeplink types do nothing.
 */
package app.share

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushScreen
import com.bluelinelabs.conductor.Router
import intent.IntentParcel
import kotlin.reflect.KClass

class DeeplinkScreenHandler : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(IntentParcel::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        when (deeplink) {
            is IntentParcel -> {
                // Popping first leaves only the root beneath ShareScreen, so repeated shares don't
                // stack screens.
                router.popToRoot()
                router.pushScreen(ShareScreen(deeplink.intent))
            }
        }
    }
}
