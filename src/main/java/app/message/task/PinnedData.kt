/*
 * Holds the pinned count, the latest pinned message task and the current user id.
 */
package app.message.task

import loaders.chat.MessageTask

data class PinnedData(
    val pinnedCount: Int,
    val lastPinned: MessageTask,
    val currentUserId: Long
)
