/*
 * Answers a membership lookup for one chat from the repository's cache, returning null when the
 * chat has no cached entry.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatMembership

internal class MembershipFilter(
    private val repository: ChatRepository,
    private val chatId: Long,
    private val userIds: List<Long>,
) {
    suspend operator fun invoke(): List<ChatMembership>? {
        val cached =
            repository.membershipsCache[chatId]
                ?: return null

        val filtered = cached.filter { it.userId in userIds }
        // Example: for userIds [1, 2] with only user 1 cached, sizes 1 and 2 differ, so the result
        // is null. Duplicate ids also make the sizes differ.
        return if (filtered.size == userIds.size) filtered else null
    }
}
