/*
 * Turns deeplinks into navigation for account settings. getDeeplinks reports that AttachmentId
 * links are handled here, and navigate pushes an AccountSettingsScreen built from that link's id.
 */
package app.account

import com.bluelinelabs.conductor.Router
import accountsettings.AccountSettingsScreen
import app.attach.AttachmentId
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import kotlin.reflect.KClass

class AccountSettingsRouter : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type matches no branch and does nothing. The animate flag is not read
        // here.
        when (deeplink) {

            is AttachmentId -> {
                // pushController tags the transaction with the screen's class name.
                router.pushController(
                    AccountSettingsScreen(deeplink.id),
                )
            }
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(
        AttachmentId::class
    )
}
