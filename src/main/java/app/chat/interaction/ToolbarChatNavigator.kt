package app.chat.interaction

import attachment.ChatIdEntity
import attachment.EntityWrapper
import kotlinx.coroutines.CoroutineScope
import navigation.navigate

class ToolbarChatNavigator(
    private val screen: ChatScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Wraps the chat id as an attachment entity and passes the screen's navigation options
        // along.
        screen.navigate(EntityWrapper(ChatIdEntity(screen.chatParameters.chatId())), screen.navigationOptions())
    }
}
