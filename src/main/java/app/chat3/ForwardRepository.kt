/*
 * Sends a forward request as the body of a POST to the messages/forward path on the injected
 * HttpClient, runs it inside fetchSuspend, and yields Unit on success.
 */
package app.chat3

import com.belbero.model.chat.ForwardRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import datapoint.fetchSuspend

class ForwardRepository : KoinComponent {

    private val service: HttpClient by inject()

    suspend fun forward(request: ForwardRequest) = fetchSuspend {
        val response = service.post("messages/forward") {
            setBody(request)
        }
        // Any status outside 2xx becomes a ResponseException carrying the response and its URL, so
        // the body is read only after success.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

}
