/*
 * Sends a form's block outputs to the server as one POST submission and returns the outcome as a
 * Result built by fetchSuspend. The blocks and the token travel together in a
 * FormSubmissionRequest, with the token used as the submission id.
 */
package repository.form

import com.belbero.model.form.output.BlockOutput
import com.belbero.repository.form.model.FormSubmissionRequest
import datapoint.Result
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FormRepository : KoinComponent {
    private val formService: HttpClient by inject()

    public suspend fun submitForm(
        formId: String,
        token: String,
        blocks: Map<String, BlockOutput>,
    ): Result<Unit> = fetchSuspend {
        val response = formService.request {
            // The path is relative, so the host and any base path come from how the injected
            // client is set up; formId is inserted unescaped.
            url("views/$formId/submit")
            setBody(FormSubmissionRequest(data = blocks, submissionId = token))
            method = HttpMethod.Post
        }
        // Non-2xx responses are reported as ResponseException
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }
}
