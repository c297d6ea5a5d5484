/*
 * Loads a preview list of public chats with the caller's Ktor client, sending the query's type and
 * limit as URL parameters. A non-success status is thrown as a ResponseException; otherwise the
 * JSON body is read as a DataEnvelope and only its data list is returned.
 */
package com.belbero.repository.chat

import com.belbero.model.DataEnvelope
import com.belbero.model.chat.PublicChat
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import app.chat3.ListQuery

internal class JalreNexFetcher {
    suspend operator fun invoke(query: ListQuery, client: HttpClient): List<PublicChat> {
        val response =
            client.get {
                url("preview/public_chats")
                parameter("type", query.type)
                parameter("limit", query.limit)
            }
        // Non-2xx responses are surfaced as exceptions carrying the request URL
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // Reading a typed body requires the client to have serialization set up; the envelope
        // wrapper is dropped here.
        return response
            .body<DataEnvelope<List<PublicChat>>>()
            .data
    }
}
