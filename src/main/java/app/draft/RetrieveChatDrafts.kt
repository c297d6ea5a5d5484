package app.draft

import com.belbero.draft.ChatToDraft
import com.belbero.model.DataEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import request.dsl.addHeaderList

/**
 * Fetches chat draft details for a given list of chat IDs.
 *
 * @property ids The list of unique identifiers for the chat drafts to be retrieved.
 * @property apiClient The [HttpClient] used for the network call.
 */
internal class RetrieveChatDrafts(
    private val ids: List<Long>,
    private val apiClient: HttpClient
) {

    /**
     * Executes a GET request to retrieve multiple chat drafts by their IDs.
     *
     * This operator builds a request to `chats/drafts` with the provided list of IDs,
     * executes it via an [HttpStatement], and parses the response into
     * a list of [ChatToDraft] objects.
     *
     * @return A [List] of [ChatToDraft] containing the fetched draft data.
     * @throws ResponseException If the server response indicates a failure.
     */
    suspend operator fun invoke(): List<ChatToDraft> {
        // The client is supplied at construction, and execute() runs the request and returns the
        // response before the status check.
        val response: HttpResponse = HttpStatement(HttpRequestBuilder().apply {
            url("chats/drafts")
            // Each id is passed under the key "ids[]" through addHeaderList.
            addHeaderList(key = "ids[]", ids)
            method = HttpMethod.Get
        }, apiClient).execute()

        // A non-2xx status is raised as a ResponseException, so the body is parsed only on
        // success.
        if (!response.status.isSuccess()) {
            throw ResponseException(
                response = response,
                cachedResponseText = response.request.url.toString()
            )
        }

        // The response is a DataEnvelope, and only its data list is returned to the caller.
        val envelope: DataEnvelope<List<ChatToDraft>> = response.body()
        return envelope.data
    }
}
