/*
 * Requests counters for the given chat ids from chats/counters and returns the list unwrapped from
 * its data envelope; a non-success status throws ResponseException before the body is parsed.
 */
package com.belbero.repository.chat

import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatCounter
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import request.dsl.addHeaderList

internal suspend fun ChatCountersFetch(
    ids: List<Long>,
    client: HttpClient
): List<ChatCounter> {
    val response = client.get {
        url("chats/counters")
        // The ids are handed to addHeaderList under the key ids[].
        addHeaderList("ids[]", ids)
    }
    // A non-2xx status fails with the request URL as the exception text
    if (!response.status.isSuccess()) {
        throw ResponseException(response, response.request.url.toString())
    }
    return response.body<DataEnvelope<List<ChatCounter>>>().data
}
