/*
 * Switches a chat's archive state on the server with a PUT, where archived true sends
 * chats/{chatId}/unarchive and false sends chats/{chatId}/archive, and a non-success status throws
 * ResponseException.
 */
package com.belbero.repository.chat

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.put
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

internal suspend fun SwitchArchiveSuspend(
    archived: Boolean,
    repository: ChatRepository,
    chatId: Long
) {
    val client = repository.httpClient
    val url = if (archived) "chats/$chatId/unarchive" else "chats/$chatId/archive"

    val response = client.put { url(url) }
    // A non-2xx status fails with the request URL as the exception text
    if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
    }
    // Reads and discards the response body.
    response.body<Unit>()
}
