/*
 * Routes a ChatKey deeplink: with a room id it starts the call activity directly, otherwise it
 * pushes the call setup screen for that chat.
 */
package com.belbero.calls

import app.call.setup.SetupCallScreen
import com.bluelinelabs.conductor.Router
import app.deeplink.Deeplink
import app.navigation.DeeplinkNavigator
import app.navigation.pushController
import chats.ChatKey
import kotlin.reflect.KClass

class CallDeeplinkHandler : DeeplinkNavigator {

    override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(ChatKey::class)

    override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
        when (deeplink) {
            is ChatKey -> {
                val roomId = deeplink.roomId
                if (roomId != null) {
                    // Nothing starts when the router has no activity attached.
                    router.activity?.let { CallActivity.start(it, deeplink.chatId, roomId) }
                } else {
                    router.pushController(SetupCallScreen(deeplink.chatId))
                }
            }
        }
    }
}
