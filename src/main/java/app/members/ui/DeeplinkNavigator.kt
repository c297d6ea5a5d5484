/*
 * Routes the members feature's deeplinks by pushing a matching screen onto the Conductor router,
 * and reports which deeplink classes it handles.
 */
package app.members.ui

import com.bluelinelabs.conductor.Router
import app.deeplink.Deeplink
import app.members.chat.ChatMembersScreen
import app.members.deeplink.DeeplinkTypeA
import app.members.deeplink.DeeplinkTypeB
import app.members.GroupGarsaTorScreen
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import kotlin.reflect.KClass

object MembersDeeplinkNavigator : DeeplinkNavigator {
    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        // Deeplinks of any other type fall through the when and do nothing.
        when (deeplink) {
            is DeeplinkTypeA -> router.pushController(ChatMembersScreen(deeplink.chatId))
            is DeeplinkTypeB -> router.pushController(GroupGarsaTorScreen(deeplink.key))
        }
    }

    override fun getDeeplinks(): Array<KClass<out Deeplink>> {
        // Keep this list in step with the branches of navigate.
        return arrayOf(DeeplinkTypeA::class, DeeplinkTypeB::class)
    }
}
