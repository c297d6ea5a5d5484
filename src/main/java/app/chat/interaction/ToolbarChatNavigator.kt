package app.chat.interaction

import attachment.ChatIdEntity
import attachment.EntityWrapper
import kotlinx.coroutines.CoroutineScope
import app.navigation.rootRouter
import co.quateto.messenger.ChatScreen

class ToolbarChatNavigator(
    private val screen: ChatScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // Wraps the chat id as an attachment entity (the chat's avatar) and opens it on the root
        // router.
        screen.navigate(EntityWrapper(ChatIdEntity(screen.chatParameters.chatId())), screen.rootRouter)
    }
}
