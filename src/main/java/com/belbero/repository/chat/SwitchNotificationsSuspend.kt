/*
 * Sets a chat's mute state on the server through the single chats/{chatId}/mutes resource, where
 * muted true sends DELETE and false sends PUT, so the verb alone picks the action.
 */
package com.belbero.repository.chat

import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.put
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

internal suspend fun SwitchNotificationsSuspend(
    muted: Boolean,
    repository: ChatRepository,
    chatId: Long
) {
    val client = repository.httpClient

    if (muted) {
        client.delete { url("chats/$chatId/mutes") }
    } else {
        val response = client.put { url("chats/$chatId/mutes") }
        // A non-2xx status fails with the request URL as the exception text
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // Reads and discards the body once the status is known to be a success.
        response.body<Unit>()
    }
}
