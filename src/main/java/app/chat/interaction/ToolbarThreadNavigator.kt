/*
 * Suspending action that navigates the chat screen to a ChatDestination built from its chat id,
 * together with the screen's navigation options.
 */
package app.chat.interaction

import destination.ChatDestination
import kotlinx.coroutines.CoroutineScope
import navigation.navigate

class ToolbarThreadNavigator(
    private val screen: ChatScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        screen.navigate(ChatDestination(screen.chatParameters.chatId()), screen.navigationOptions())
    }
}
