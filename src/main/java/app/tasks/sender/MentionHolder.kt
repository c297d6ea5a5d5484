/*
 * Pairs a mentioned task with the numeric ID of the current user.
 */
package app.tasks.sender

import app.message.task.IdentifiedTask

data class MentionHolder(
    val mention: IdentifiedTask,
    val currentUserId: Long,
)
