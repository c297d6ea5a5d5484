/*
 * On a successful result, asks the repository to remove the permissions it stores for this chat.
 */
package com.belbero.repository.chat

import datapoint.Result

internal class ReadChatMarker(
    private val repository: ChatRepository,
    private val chatId: Long,
) {
    suspend operator fun invoke(result: Result.Success<Unit>) {
        repository.removeChatPermissions(chatId)
    }
}
