/*
 * Serves as the success hook for a role change. It rewrites one chat's cached memberships by
 * merging in a membership for the given user with the new role, so the cache reflects the change
 * without a refetch.
 */
package com.belbero.repository.chat

import app.cache.setCached
import datapoint.Result
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatRole

@PublishedApi
internal class RoleUpdater(
    private val repository: ChatRepository,
    private val chatId: Long,
    private val userId: Long,
    private val role: ChatRole
) : suspend (Result.Success<Unit>) -> Unit {
    override suspend fun invoke(result: Result.Success<Unit>) {
        repository.membershipsCache.setCached(chatId) {
            repository.mergeMemberships(it, listOf(ChatMembership(userId, role)))
        }
    }
}
