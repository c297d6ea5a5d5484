/*
 * Passes the chat carried by a successful data-point result on to the repository's accept method.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import datapoint.Result

class ChatDataPointCollector(
    private val repository: ChatRepository,
) {

    suspend fun handleChat(id: Long, result: Result.Success<Chat>) {
        with(result) {
            repository.accept(data)
        }
    }
}
