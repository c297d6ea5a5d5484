/*
 * Writes a successful membership result into the repository's per-chat cache, merging it with the
 * entries already cached via mergeMemberships.
 */
package com.belbero.repository.chat

import app.cache.setCached
import com.belbero.model.chat.ChatMembership
import datapoint.Result

internal class MembershipsUpdater(
    private val repository: ChatRepository,
    private val chatId: Long,
) {
    suspend operator fun invoke(result: Result.Success<List<ChatMembership>>) {
        repository.membershipsCache.setCached(chatId) { cached ->
            repository.mergeMemberships(cached, result.data)
        }
    }
}
