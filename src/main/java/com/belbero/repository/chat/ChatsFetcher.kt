/*
 * Fetches a filtered page of chats and unwraps the records list from the response envelope. The
 * constructor fixes the filters, and each invoke call builds one GET request from them on the
 * client it is given.
 */
package com.belbero.repository.chat

import com.belbero.model.RecordsEnvelope
import com.belbero.model.chat.Chat
import com.belbero.model.chat.SubTypeChat
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import request.dsl.addHeaderList
import request.dsl.addObjectHeader
import request.dsl.addStringHeader

class ChatsFetcher(
    private val chat: SubTypeChat?,
    private val chatId: Long?,
    private val query: String?,
    private val perPage: Int,
    private val userIds: List<Long>,
) {

    suspend operator fun invoke(
        unit: Unit,
        apiClient: HttpClient
    ): List<Chat> {
        val response = apiClient.get("chats") {
            // The sub-type is sent by its enum name in lower case, so a constant named DIRECT
            // would go out as direct.
            addObjectHeader("type", chat?.name?.lowercase())
            addObjectHeader("chat_id", chatId)
            addStringHeader("query", query)
            parameter("per", perPage)
            // The last message and owner are always requested along with each chat.
            addHeaderList("include[]", listOf("last_message", "owner"))
            addHeaderList("user_ids[]", userIds)
        }
        // Non-2xx statuses become a ResponseException, so callers can read the status from the
        // exception instead of getting a body that fails to parse.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<RecordsEnvelope<List<Chat>>>().records
    }
}
