/*
 * Sends the user's status and status templates to the server over the Koin-injected Ktor
 * HttpClient, and gives each outcome back as a Result. Every method builds one request inside a
 * fetchSuspend block and checks the response code. On success it reads the body; otherwise it
 * throws a ResponseException that carries the request URL, and fetchSuspend handles that
 * exception. The save methods use the nullable id to choose between create and update: null sends
 * a POST to the collection path, and a value sends a PUT to that item's path. The class keeps no
 * state beyond the lazily injected client, so the methods can be called in any order.
 */
package app.di5

import com.belbero.model.DataEnvelope
import com.belbero.model.user.status.UserStatusDuration
import com.belbero.model.user.status.UserStatusRequest
import com.belbero.model.user.status.UserStatusTemplate
import com.belbero.model.user.status.UserStatusTemplateRequest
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
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UserStatusRepository : KoinComponent {

    /**
     * Koin resolves the client on first access, so an HttpClient must be registered before any
     * method runs.
     */
    private val api by inject<HttpClient>()

    suspend fun setStatus(
        title: String,
        emoji: String,
        duration: UserStatusDuration,
        customExpireDateTime: DateTime?,
        id: Long?
    ): Result<Unit> {
        // The request is built before fetchSuspend, so the expiry is worked out once by
        // duration.getExpireDateTime, which receives customExpireDateTime as given, even when it
        // is null.
        val request = UserStatusRequest(
            emoji = emoji,
            title = title,
            expiresAt = duration.getExpireDateTime(customExpireDateTime)
        )

        return fetchSuspend {
            val response = api.request {
                // For example, id 42 sends PUT profile/statuses/42 to replace that status, and a
                // null id sends POST profile/statuses to create one.
                if (id != null) {
                    url("profile/statuses/$id")
                    method = HttpMethod.Put
                } else {
                    url("profile/statuses")
                    method = HttpMethod.Post
                }

                setBody(request)
            }
            // Any non-2xx response is turned into an exception
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
    }

    /**
     * Deletes by id alone, and a failing status code throws before the body is read.
     */
    suspend fun clearStatus(id: Long): Result<Unit> = fetchSuspend {
        val response = api.request {
            url("profile/statuses/$id")
            method = HttpMethod.Delete
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    suspend fun saveStatusTemplate(
        title: String,
        emoji: String,
        duration: UserStatusDuration,
        id: Long?
    ): Result<Unit> {
        // A custom duration is stored in the template as no expiration
        val expiresIn = duration
            .takeIf { it != UserStatusDuration.CUSTOM }
            ?: UserStatusDuration.NO_EXPIRATION

        // Unlike setStatus, no expiry date is computed here, because the template stores the
        // duration value itself rather than an expiry date.
        val request = UserStatusTemplateRequest(
            title = title,
            emoji = emoji,
            duration = expiresIn
        )

        return fetchSuspend {
            val response = api.request {
                if (id != null) {
                    url("profile/status_templates/$id")
                    method = HttpMethod.Put
                } else {
                    url("profile/status_templates")
                    method = HttpMethod.Post
                }

                setBody(request)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
    }

    suspend fun deleteStatusTemplate(id: Long): Result<Unit> = fetchSuspend {
        val response = api.request {
            url("profile/status_templates/$id")
            method = HttpMethod.Delete
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    /**
     * Company and user templates share the element type and the DataEnvelope wrapper, and only the
     * data list is returned, so the rest of the envelope is dropped.
     */
    suspend fun companyStatusTemplates(): Result<List<UserStatusTemplate>> = fetchSuspend {
        val response = api.request {
            url("profile/company_status_templates")
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<UserStatusTemplate>>>().data
    }

    /**
     * Reads the user's own templates from the same path that saveStatusTemplate posts new ones to.
     */
    suspend fun userStatusTemplates(): Result<List<UserStatusTemplate>> = fetchSuspend {
        val response = api.request {
            url("profile/status_templates")
            method = HttpMethod.Get
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<UserStatusTemplate>>>().data
    }
}
