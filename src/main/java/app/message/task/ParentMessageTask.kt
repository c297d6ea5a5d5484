/*
 * Thread source backed by a shared flow that replays the latest parent message to new observers.
 * updateParent sets the parent, and sendReply replaces it with one built from the reply message.
 */
package app.message.task

import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.flow.MutableSharedFlow

public class ParentMessageTask(messageId: Long) : ThreadSource {

    private val parentMessages: MutableSharedFlow<ParentMessage> = MutableSharedFlow(replay = 1)

    private val threadId: Long = messageId

    override fun getThreadId(): Long = threadId

    override suspend fun updateParent(message: ParentMessage) {
        observeParent().emit(message)
    }

    override suspend fun sendReply(message: Message) {
        // Does nothing until a parent has been emitted, because the reply reuses that parent's
        // user.
        val parentMessage = observeParent().replayCache.lastOrNull() ?: return
        // The reply becomes the new replayed parent, keeping the earlier parent's user.
        observeParent().emit(message.asParentMessage(parentMessage.user))
    }

    override fun observeParent(): MutableSharedFlow<ParentMessage> = parentMessages
}
