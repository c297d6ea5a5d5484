package app.sender

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import app.attachment.AttachTask
import app.pendingmessage.PendingMessage
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message

/**
 * Queue for outgoing messages.
 */
interface OutboxQueue {

    /**
     * Enqueue a pending message to be sent, and return a job to track its
     * completion.
     *
     * @param message A message to send.
     * @param attachTasks Attachments to send with the message.
     */
    fun enqueue(
        message: Message,
        attachTasks: List<AttachTask>?,
        chatParameters: ChatParameters,
    ): Job

    /**
     * Adds an attachment to a pending message.
     *
     * @param attachTask the attachment to add
     */
    fun addAttachment(
        attachTask: AttachTask,
    )

    /**
     * Cancel delivery of a pending message.
     *
     * @param uuid Message uuid to cancel
     */
    fun cancel(uuid: String?)

    /**
     * Remove a pending message.
     *
     * @param uuid Message uuid to remove
     */
    fun remove(uuid: String?)

    /**
     * Send a failed pending message again.
     *
     * @param uuid Message uuid to resend
     */
    fun repeat(uuid: String)

    /**
     * Observe the pending messages of a chat.
     */
    fun observeMessages(chatParameters: ChatParameters): Flow<List<PendingMessage>>

    /**
     * Unlike observeMessages, this suspends and returns the chat's pending messages once, as a
     * list, rather than a stream of updates.
     */
    suspend fun fetchMessages(
        chatParameters: ChatParameters,
    ): List<PendingMessage>

    /**
     * The companion is left empty so that extension functions and properties can be declared on
     * OutboxQueue.Companion.
     */
    companion object
}
