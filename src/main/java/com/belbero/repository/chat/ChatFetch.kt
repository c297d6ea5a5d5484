/*
 * Loads one chat with a GET to chats/{chatId} and deserializes the body straight into Chat, with
 * no data envelope unlike the counters call; a non-success status throws before the body is read.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

internal suspend fun fetchChat(
    chatId: Long,
    client: HttpClient
): Chat {
    val response = client.get {
        url("chats/$chatId")
    }
    // A non-2xx status fails with the request URL as the exception text
    if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
    }
    return response.body<Chat>()
}
