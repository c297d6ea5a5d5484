/*
 * Sends two kinds of deeplink to promo screens through a Conductor Router. AddAccountParcel opens
 * PromoScreen, which is pushed when adding an account and set as root otherwise. DeeplinkWrapper
 * pushes NotificationsPromoScreen carrying the wrapped deeplink.
 */
package promo

import app.deeplink.Deeplink
import app.deeplink.parcel.AddAccountParcel
import app.deeplink.parcel.DeeplinkWrapper
import app.navigation.DeeplinkNavigator
import app.navigation.pushControllerOnce
import app.navigation.setRootController
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class PromoDeeplinkHandler : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        if (deeplink is AddAccountParcel) {
            val screen = PromoScreen(deeplink.addAccount)
            if (deeplink.addAccount) router.pushControllerOnce(screen)
            else router.setRootController(screen)
        }

        // This check is separate from the one above, so a deeplink of both types would trigger
        // both navigations.
        if (deeplink is DeeplinkWrapper) {
            router.pushControllerOnce(NotificationsPromoScreen(deeplink.wrappedDeeplink))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(
        AddAccountParcel::class,
        DeeplinkWrapper::class,
    )
}
