/*
 * Passes the chat from a successful creation result to the repository's accept.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import datapoint.Result

internal suspend fun ChatRepository.onChatCreated(result: Result.Success<Chat>) {
    val chat = result.data
    accept(chat)
}
