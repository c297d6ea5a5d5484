/*
 * Handles socket notifications for one chat and one message, sending a reloaded reactions list
 * into a producer channel on each matching event.
 */
package app.chat.interaction

import com.belbero.model.message.Message
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.ChatReadEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.ReactionEvent
import kotlinx.coroutines.channels.ProducerScope

internal class ReactionsReadCollector(
    private val chatId: Long,
    private val messageId: Long,
    private val flow: ProducerScope<Any?>,
    private val chat: ChatViewModel,
    private val message: Message
) : NotificationEventHandler {

    // Reloads and sends the message's reactions when the chat is read or a reaction on it changes
    override suspend fun handle(event: NotificationEvent) {
        if ((event is ChatReadEvent && event.chatId == chatId) ||
            (event is ReactionEvent && event.trackable.messageId == messageId)
        ) {

            // The second argument is true when the message's userId equals the current user's id,
            // and a null result is sent as an empty list.
            val reactions = chat.getReaders(message, message.userId == chat.myUserId()).orEmpty()
            flow.send(reactions)
        }

    }

}
