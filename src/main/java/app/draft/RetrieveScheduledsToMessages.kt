package app.draft

import com.belbero.draft.MessageToScheduleds
import com.belbero.model.DataEnvelope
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
 * Fetches scheduled message drafts for a given list of message IDs.
 *
 * @property repository The repository providing the HTTP client.
 * @property ids The list of unique identifiers for the scheduled messages to be fetched.
 */
internal class RetrieveScheduledsToMessages(
    private val repository: DraftsRepository,
    private val ids: List<Long>,
) {

    /**
     * Executes a GET request to the `messages/scheduled_drafts` endpoint.
     *
     * This suspending function performs a network call to retrieve a list of message drafts
     * filtered by the provided IDs and extracts the payload from the wrapping response envelope.
     *
     * @return A list of [MessageToScheduleds] objects representing the fetched scheduled drafts.
     * @throws ResponseException if the server returns an unsuccessful status code.
     */
    suspend operator fun invoke(): List<MessageToScheduleds> {
        // The client is taken from the repository on every call instead of being held by this
        // class.
        val apiClient = repository.apiClient

        // execute() runs the request and returns the response, and the status is checked before
        // any body is read.
        val response: HttpResponse = HttpStatement(HttpRequestBuilder().apply {
            url("messages/scheduled_drafts")
            // Each id is passed under the key "ids[]" through addHeaderList.
            addHeaderList(key = "ids[]", ids)
            method = HttpMethod.Get
        }, apiClient).execute()

        // Any non-2xx status becomes a ResponseException, so callers get a parsed list only on
        // success.
        if (!response.status.isSuccess()) {
            throw ResponseException(
                response = response,
                cachedResponseText = response.request.url.toString()
            )
        }

        // The payload arrives wrapped in a DataEnvelope, and only its data list is returned.
        val envelope: DataEnvelope<List<MessageToScheduleds>> = response.body()
        return envelope.data
    }
}
