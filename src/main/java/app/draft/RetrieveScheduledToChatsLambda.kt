package app.draft

import com.belbero.draft.ChatToScheduleds
import com.belbero.model.DataEnvelope
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import request.dsl.addHeaderList

/**
 * Lambda to make request to api endpoint to retrieve scheduled drafts per chat.
 *
 * @property repository Drafts repository.
 * @property ids Chat ids to retrieve scheduled drafts for.
 */
internal class RetrieveScheduledToChatsLambda(
    private val repository: DraftsRepository,
    private val ids: List<Long>,
) {

    /**
     * Runs lambda.
     */
    suspend operator fun invoke(): List<ChatToScheduleds> {
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url("chats/scheduled_drafts")
                // Chat ids go in the "ids[]" header list, not in the URL, so the path stays fixed.
                addHeaderList("ids[]", ids)
                method = HttpMethod.Get
            },
            repository.apiClient,
        ).execute()
        // A non-2xx status throws with the request URL, so callers never get a partial result.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }

        // The per-chat list is unwrapped from its data envelope.
        val data = response.body<DataEnvelope<List<ChatToScheduleds>>>()
        return data.data
    }

}
