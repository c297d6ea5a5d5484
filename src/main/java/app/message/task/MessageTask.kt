/*
 * Bundles a loaded message with the per-message loaders and state holders it needs: author,
 * attaches, thread parent, reactions, buttons, forward and video room. The message's uuid is
 * lowercased, and a random one is used when the message has none, so isSameMessage can still
 * compare unsent messages.
 */
package app.message.task

import app.attachment.AttachTask
import app.message.buttons.MessageButtonsState
import app.message.thread.ObservableThreadData
import app.reactions.ReactionsStateFlow
import com.belbero.model.message.Message
import java.util.UUID
import loaders.chat.UserTask

public data class MessageTask(
    val message: Message,
    val userTask: UserTask,
    val attachTasks: List<AttachTask> = emptyList(),
    val parentMessageTask: ThreadSource? = null,
    val threadTask: ObservableThreadData,
    val reactionsTask: ReactionsStateFlow = ReactionsStateFlow.create(message.id),
    val buttonsTask: MessageButtonsState,
    val forwardTask: ForwardTask? = null,
    val videoRoomTask: VideoRoomTask? = null,
    val uuid: String = message.uuid?.lowercase() ?: UUID.randomUUID().toString()
) {

    /**
     * True for a message whose text is null or blank and that has exactly one attach task.
     */
    public val isAttachOnly: Boolean get() = message.text.isNullOrBlank() && attachTasks.size == 1

    // Known ids that match decide; otherwise the sending uuids are compared.
    public fun isSameMessage(other: MessageTask): Boolean = when {
        // Different kinds never match, even when ids and uuids are equal.
        other.message.kind != message.kind -> false
        // -1 marks an unknown id, so ids decide only when both are known; ids 5 and 5 match even
        // with different uuids.
        other.message.id != -1L && message.id != -1L && other.message.id == message.id -> true
        else -> uuid.equals(other.uuid, ignoreCase = true)
    }
}
