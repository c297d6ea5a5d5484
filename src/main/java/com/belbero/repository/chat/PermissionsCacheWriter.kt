/*
 * Puts each fetched permission set into the repository's permissions cache under its chatId.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import datapoint.Result

internal class PermissionsCacheWriter(
    private val repository: ChatRepository,
) {
    suspend operator fun invoke(ids: List<Long>, result: Result.Success<List<ChatPermissions>>) {
        // If two entries share a chatId, associateBy keeps the last one.
        repository.permissionsCache.putAll(result.data.associateBy { it.chatId })
    }
}
