package links

import androidx.annotation.StringRes
import app.tasks.Strings
import com.belbero.model.task.Task

/**
 * What a task is linked to (shown in the task's link field, opened from it); for now only a
 * discussion chat.
 */
sealed class AttachTaskResult {
    abstract val id: Long
    abstract val name: String

    /** The kind of the linked entity, shown under its name. */
    @get:StringRes
    abstract val typeNameRes: Int

    /** A discussion chat, by its id and title. */
    data class Discussion(override val id: Long, override val name: String) : AttachTaskResult() {
        override val typeNameRes: Int get() = Strings.linkedDiscussion
    }
}

/** The chat the task is linked to, or null when it has none. */
fun Task.toAttachResult(): AttachTaskResult? =
    chatId?.let { AttachTaskResult.Discussion(it, chatName.orEmpty()) }
