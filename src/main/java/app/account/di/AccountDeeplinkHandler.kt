/*
 * Routes EmailRecipient deeplinks, the only type getDeeplinks advertises, by pushing an SsoScreen
 * built from the deeplink's email, using orEmpty when the email is null.
 */
package app.account.di

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import app.parcel2.EmailRecipient
import app.sso.screen.SsoScreen
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class AccountDeeplinkHandler : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(EmailRecipient::class)
    }

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type returns without navigating.
        if (deeplink is EmailRecipient) {
            router.pushController(SsoScreen(deeplink.email.orEmpty()))
        }
    }
}
