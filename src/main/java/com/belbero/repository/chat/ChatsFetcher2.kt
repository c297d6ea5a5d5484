/*
 * Fetches chats by id over HTTP. It sends a GET to the relative path "chats" with one ids[] query
 * parameter per id, and throws on any status outside 2xx. Otherwise it unwraps the records list
 * from the response envelope.
 */
package com.belbero.repository.chat

import com.belbero.model.RecordsEnvelope
import com.belbero.model.chat.Chat
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess

@PublishedApi
internal class ChatsFetcher2(private val repository: ChatRepository) : suspend (List<Long>, HttpClient) -> List<Chat> {
    override suspend fun invoke(ids: List<Long>, client: HttpClient): List<Chat> {
        val response = repository.httpClient.get {
            url("chats")
            // appendAll adds a repeated entry for each id, so ids 3 and 7 produce two ids[]
            // values, "3" and "7".
            url.parameters.appendAll("ids[]", ids.map { id -> id.toString() })
        }
        // Without this check, an error response body would be handed to the envelope decoder
        // instead of surfacing as a ResponseException.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<RecordsEnvelope<List<Chat>>>().records
    }
}
