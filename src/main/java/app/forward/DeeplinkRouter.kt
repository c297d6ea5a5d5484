/*
 * Turns MessageId deeplinks into ForwardScreen pushes on a Conductor router and lists MessageId as
 * its only handled deeplink class.
 */
package app.forward

import app.deeplink.Deeplink
import app.forward2.ForwardScreen
import app.message.MessageId
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import com.bluelinelabs.conductor.Router
import kotlin.reflect.KClass

class DeeplinkRouter : DeeplinkNavigator {

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other deeplink type falls through the when and pushes nothing.
        when (deeplink) {
            is MessageId -> router.pushController(ForwardScreen(deeplink.messageId))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> =
        arrayOf(
            MessageId::class
        )
}
