/*
 * Fetches permissions for a list of chats with the caller's Ktor client, passing the ids through
 * addHeaderList under the name ids[]. A non-success status is thrown as a ResponseException;
 * otherwise the body is read as a DataEnvelope and its data list is returned.
 */
package com.belbero.repository.chat

import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatPermissions
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import request.dsl.addHeaderList

internal class PermissionsFetcher {
    suspend operator fun invoke(ids: List<Long>, client: HttpClient): List<ChatPermissions> {
        val response =
            client.get {
                url("chats/permissions")
                addHeaderList("ids[]", ids)
            }
        // Non-2xx responses are surfaced as exceptions carrying the request URL
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // The returned list can hold fewer entries than ids, because nothing here checks the
        // count.
        return response
            .body<DataEnvelope<List<ChatPermissions>>>()
            .data
    }
}
