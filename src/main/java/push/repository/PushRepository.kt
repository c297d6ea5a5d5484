/*
 * Registers and unregisters this device's push token with the backend's push_registrations
 * endpoint, using a POST to add and a DELETE to remove. Both calls run as jobs on a private IO
 * scope and return their Job to the caller. Each call reads the token from the injected provider,
 * gives up with a logged error when it is null, and passes the HTTP call to fetchSuspendWith with
 * a success log and applyRetryDelay.
 */
package push.repository

import app.store.IdTokenStore
import com.belbero.cloudservices.repository.PushToken
import coroutines.CoroutineTagContext
import coroutines.launchTagged
import datapoint.fetchSuspendWith
import datapoint.applyRetryDelay
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import logging.Logger
import messaging.PushTokenProvider
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PushRepository : KoinComponent {
    /**
     * A SupervisorJob keeps one failed request from cancelling the scope or the other send and
     * remove jobs.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job + CoroutineTagContext())
    private val apiClient by inject<HttpClient>()
    private val settings by inject<IdTokenStore>()
    private val tokenStore by inject<PushTokenProvider>()

    fun sendPushToken(): Job = scope.launchTagged("push_token", replace = false) {
        Logger.info("Sending push token")

        // Wait until a token with a valid account id is stored
        settings.data.filter { it.id != -1L }.first()

        val pushToken = tokenStore.fetchToken()
        if (pushToken == null) {
            Logger.error(IllegalStateException("Can't send push token = NULL"))
            return@launchTagged
        }
        // The second token may be null; in that case it goes into the request body as an empty
        // string rather than being left out.
        val fcm = tokenStore.getToken()
        Logger.info("Push token != null")

        fetchSuspendWith(
            request = {
                val response = apiClient.request {
                    url("push_registrations")
                    contentType(ContentType.Application.Json)
                    setBody(PushToken(pushToken, fcm.orEmpty()))
                    method = HttpMethod.Post
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<Unit>()
            }, block = {
                setOnSuccess {
                    Logger.info("Push token sent")
                }
                applyRetryDelay()
            }
        )
    }
    /**
     * Uses a plain launch with no account-id wait, because the account id comes from the caller.
     */
    fun removePushToken(accountId: Long?): Job = scope.launch {
        Logger.info("Removing push token")
        val pushToken = tokenStore.fetchToken()
        if (pushToken == null) {
            Logger.error(IllegalStateException("Can't remove push token = NULL"))
            return@launch
        }
        Logger.info("Push token != null")

        fetchSuspendWith(
            request = {
                val response = apiClient.request {
                    url("push_registrations")
                    // Ktor adds no header when the value is null, so a null accountId sends the
                    // request without account_id.
                    header("account_id", accountId)
                    parameter("push_token", pushToken)
                    method = HttpMethod.Delete
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<Unit>()
            }, block = {
                setOnSuccess {
                    Logger.info("Push token removed")
                }
                applyRetryDelay()
            }
        )
    }
}
