/*
 * Handles a failed chat result by dropping the chat from the repository when the server reported
 * it as missing.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import datapoint.Result
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode

class ChatDataPointErrorHandler(
    private val repository: ChatRepository,
) {

    suspend fun handleChatError(id: Long, result: Result.Error<Chat>) {
        val error = result.error
        // Any other failure, or a 404 not wrapped in a ResponseException, leaves the chat as it
        // is.
        if (error is ResponseException && error.response.status == HttpStatusCode.NotFound) {
            repository.invalidateChat(id)
        }
    }
}
