/*
 * Routes socket notifications to the chat view model by type, so draft, message and thread events
 * each get their own handling and every other event type is ignored.
 */
package app.chat.interaction

import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.thread.complete
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.model.DraftEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.ThreadEvent

internal class SocketEventHandler(private val chat: ChatViewModel) : NotificationEventHandler {
    override suspend fun handle(event: NotificationEvent) {

        if (event is DraftEvent) {
            chat.loadScheduledData()
            // Restoring runs after the reload, and only when the event reports the draft deleted.
            if (event.isDraftDeleted()) chat.restoreDraft(event.payload.draftId)

        } else if (event is MessageEvent) {
            // Drops the attached message when it was deleted elsewhere
            if (event.key == EventKey.MESSAGE_DELETED) {
                chat.draftState.value?.attachedMessage?.let {
                    // Only an attached message whose keyId equals the deleted message id is
                    // enqueued as a task.
                    if (event.payload.messageId == it.keyId) chat.enqueueTask(it)
                }

            }

        } else if (event is ThreadEvent) {

            if (event.key == EventKey.THREAD_CREATED && chat.chatParameters.isOnDemandThreadChat()) {
                // This check runs only after the on-demand check above has passed, and the new
                // thread is applied only when its message id matches this thread chat.
                if ((chat.chatParameters as ChatParameters.ThreadChat).hasThreadMessageId(
                        event.thread.messageId
                    )
                ) {

                    chat.chatParameters.complete(event.thread)
                }

            }

        }

    }

}
