/*
 * Keeps only the permissions whose chatId is among the requested ids, in their input order.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions

internal class PermissionsByChatFilter {
    suspend operator fun invoke(ids: List<Long>, permissions: List<ChatPermissions>): List<ChatPermissions> =
        permissions.filter { it.chatId in ids }
}
