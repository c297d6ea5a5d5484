package app.draft

import com.belbero.draft.MessageToDraft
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
 * Lambda to make request to api endpoint to retrieve drafts for messages.
 *
 * @property repository Drafts repository.
 * @property ids Ids to retrieve drafts for.
 */
internal class RetrieveDraftsToMessagesLambda(
    private val repository: DraftsRepository,
    private val ids: List<Long>,
) {

    /**
     * Runs lambda.
     */
    suspend operator fun invoke(): List<MessageToDraft> {
        val response = HttpStatement(
            HttpRequestBuilder().apply {
                url("messages/drafts")
                // Message ids go in the "ids[]" header list, not in the URL, so the path stays
                // fixed.
                addHeaderList("ids[]", ids)
                method = HttpMethod.Get
            },
            repository.apiClient,
        ).execute()
        // A non-2xx status throws with the request URL instead of returning an empty list.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }

        // The list is unwrapped from its data envelope.
        val data = response.body<DataEnvelope<List<MessageToDraft>>>()
        return data.data
    }

}
