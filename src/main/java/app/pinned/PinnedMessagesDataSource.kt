/*
 * Shows only a chat's pinned messages, loading older pages with a cursor from the server and
 * reacting to pin and unpin socket events. Each loadMessages call keeps nextPageCursor, so the
 * next page carries on from the previous one, and onClose clears it so a later load sends no
 * cursor. A pin event fetches the message and passes it to the parent's update path as a sent
 * task, and an unpin event removes it. Other delivery updates and unpin-all events are ignored.
 */
package app.pinned

import app.message.task.MessageTask
import transferowner2.asTask
import app.messenger.component.ActionsComponent
import app.messenger.component.PinnedChatView
import app.repository.PinnedRepository
import app.sender.DeliveryStatus
import com.belbero.model.DataEnvelope
import com.belbero.model.Direction
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.UnpinnedAllEvent
import coroutines.createDeferred
import datapoint.Result
import datapoint.map
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import messenger.repository.MessagesDataSource
import org.koin.core.component.inject

/**
 * Passes -1L to the parent, the same value lastReadMessageId returns.
 */
class PinnedMessagesDataSource(
    parentJob: Job,
    params: ChatParameters,
    chatComponent: PinnedChatView,
    actionsComponent: ActionsComponent,
) : MessagesDataSource(parentJob, -1L, params, actionsComponent, chatComponent) {

    private val pinnedRepository: PinnedRepository by inject()

    private var nextPageCursor: String? = null

    override suspend fun lastReadMessageId() = -1L

    override fun handlePinnedEvent(event: PinnedEvent): Job {
        // Events for other chats leave the list untouched and get a Job from createDeferred.
        if (!params.hasChat(event.chatId)) {
            return createDeferred()
        }
        // Any key other than MESSAGE_UNPINNED is handled as a pin.
        return if (event.key == EventKey.MESSAGE_UNPINNED) {
            removeMessage(event.messageId)
        } else {
            insertMessage(event.messageId)
        }
    }

    private fun insertMessage(messageId: Long): Job = scope.launch {
        val result = messagesRepository.getMessage(messageId)

        // A failed fetch leaves the list unchanged.
        if (result is Result.Success) {
            val message = result.value

            // The call goes to super because this class's own onTaskStateChanged does nothing, and
            // join makes the returned Job finish only after the update.
            message.asTask(scope, getKoin()).also { task ->
                super.onTaskStateChanged(task, DeliveryStatus.SENT).join()
            }
        }

    }

    override fun onTaskStateChanged(task: MessageTask, state: DeliveryStatus): Job = createDeferred()

    override fun handleUnpinnedAllEvent(event: UnpinnedAllEvent): Job = createDeferred()

    override fun onClose() {
        nextPageCursor = null
    }

    override suspend fun loadMessages(
        direction: Direction?, targetId: Long?, count: Int
    ): Result<List<Message>> {
        // LATER gets an empty page, and null or any other direction fetches the next pinned page.
        if (direction == Direction.LATER) {
            return Result.Success(emptyList())
        } else {

            // The cast throws if params are not PinnedMessages.
            return  with(params as ChatParameters.PinnedMessages) {
                val result = pinnedRepository.fetchPinnedMessages(chatId, pinnedOrder, count, nextPageCursor)
                // Only a successful page moves the cursor forward
                if (result is Result.Success) {
                    nextPageCursor = result.value.meta?.paginate?.nextPage
                }
                // Only the data list is returned, since the paging meta has already been read.
                result.map { dataEnvelope: DataEnvelope<List<Message>> ->
                    dataEnvelope.data
                }
            }
        }
    }
}
