/*
 * Maps the select-users deeplink to its screen. getDeeplinks declares SelectUsersDeeplink as the
 * only type handled. navigate pushes a SelectUsersScreen built from that link's parameters onto
 * the given router.
 */
package select.users

import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import com.bluelinelabs.conductor.Router
import selectusersapi.SelectUsersDeeplink
import kotlin.reflect.KClass

class SelectUsersDeeplinkHandler : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Any other Deeplink type falls through without navigating.
        if (deeplink is SelectUsersDeeplink) {
            router.pushController(SelectUsersScreen(deeplink.parameters))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        return arrayOf(
            SelectUsersDeeplink::class
        )
    }
}
