/*
 * Suspending action that navigates the chat screen to its own chat, using the id from the screen's
 * chat parameters wrapped in ChatId.
 */
package app.chat.interaction

import app.chat.id.ChatId
import kotlinx.coroutines.CoroutineScope
import co.quateto.messenger.ChatScreen

class ToolbarChatIdNavigator(
    private val screen: ChatScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        screen.navigate(ChatId(screen.chatParameters.chatId()))
    }
}
