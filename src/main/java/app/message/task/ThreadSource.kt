/*
 * Contract for a thread: its id, a stream of its parent message, and suspending calls to update
 * that parent and send replies.
 */
package app.message.task

import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.flow.Flow

interface ThreadSource {
    fun getThreadId(): Long
    fun observeParent(): Flow<ParentMessage>
    suspend fun updateParent(parent: ParentMessage)
    suspend fun sendReply(reply: Message)
}
