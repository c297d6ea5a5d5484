/*
 * Sends a draft to the server and returns the decoded SingleDraftResponse. The draft's fields are
 * copied into a DraftRequest, and one HTTP call goes through the repository's apiClient. A draft
 * with a usable id is updated at its own path, and any other draft is created on the collection
 * path. A non-success status is raised as a ResponseException instead of being decoded.
 */
package app.draft

import com.belbero.draft.Draft
import com.belbero.draft.DraftRequest
import com.belbero.draft.SingleDraftResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

/**
 * Lambda to make request to api endpoint based on given draft id.
 *
 * @property draft Draft to send server.
 * @property repository Drafts repository.
 */
internal class PutOrPostDraftLambda(
    private val draft: Draft,
    private val repository: DraftsRepository,
) {

    /**
     * Runs lambda.
     */
    suspend operator fun invoke(): SingleDraftResponse {
        // The draft id is not part of the body and appears only in the PUT URL path.
        val body = DraftRequest(
            chatId = draft.chatId,
            threadMessageId = draft.threadMessageId,
            parentMessageId = draft.parentMessageId,
            clientUpdatedAt = draft.clientUpdatedAt,
            text = draft.text,
            markup = draft.markup,
            attaches = draft.attaches,
            schedule = draft.schedule,
            scheduleEndDateTime = draft.scheduleEndDateTime,
        )

        // A null or negative draftId such as -1 is treated as not yet stored, so it takes the POST
        // branch, while 0 and above take PUT.
        val response = if (draft.draftId != null && draft.draftId!! >= 0) {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url("drafts/${draft.draftId}")
                    setBody(body)
                    method = HttpMethod.Put
                },
                repository.apiClient,
            ).execute()
        } else {
            HttpStatement(
                HttpRequestBuilder().apply {
                    url("drafts")
                    setBody(body)
                    method = HttpMethod.Post
                },
                repository.apiClient,
            ).execute()
        }

        // This check comes before decoding so that an error body is never read as a
        // SingleDraftResponse.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }

        return response.body()
    }

}
