/*
 * Parcelable bundle of task-creation arguments; omitted IDs and due time default to -1.
 */
package task.args

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class TaskCreateArgs(
    val chatId: Long = -1,
    val clientId: Long = -1,
    val dueAt: Long = -1,
    val content: String = "",
    val from: String? = null
): Parcelable
