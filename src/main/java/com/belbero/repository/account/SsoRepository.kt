/*
 * Calls two SSO endpoints on the injected HTTP client. getOidcConfig sends an email as a query
 * parameter and unwraps the OIDC config from a data envelope. exchangeToken posts a client id and
 * access token and, on success, stores any returned JWT as the id token, then asks the push
 * repository to send the push token. Both methods check the HTTP status before touching the body,
 * so a non-2xx reply throws ResponseException rather than being parsed.
 */
package com.belbero.repository.account

import com.belbero.model.DataEnvelope
import com.belbero.model.bootstrap.IdToken
import com.belbero.repository.account.model.auth.AuthResponse
import com.belbero.repository.account.model.oidc.OidcConfig
import com.belbero.repository.account.model.oidc.OidcTokenRequest
import datapoint.Result
import datapoint.suspendCall
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import push.repository.PushRepository
import app.store.IdTokenStore

class SsoRepository : KoinComponent {
    private val httpClient: HttpClient by inject()
    private val tokenStore: IdTokenStore by inject()
    /**
     * Only sendPushToken is called on this dependency, and only after a new JWT has been stored.
     */
    private val sessionCache: PushRepository by inject()

    suspend fun exchangeToken(
        clientId: String,
        accessToken: String
    ): Result<AuthResponse> = suspendRequest({
        val response = httpClient.post {
            url("sso/oidc_settings/exchange_token")
            setBody(OidcTokenRequest(clientId, accessToken))
        }
        // isSuccess accepts only 2xx statuses; the exception carries the response and the request
        // URL as text.
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<AuthResponse>()
    }) {
        // When the response has no jwt, the token store is left unchanged and no push token is
        // sent.
        setOnSuccess { success ->
            // Persist the returned token before notifying the push repository.
            success.value.jwt?.let { token ->
                tokenStore.replaceData(IdToken(jwt = token))
                sessionCache.sendPushToken()
            }
        }
    }

    suspend fun getOidcConfig(email: String): Result<OidcConfig> = suspendCall {
        val response = httpClient.get {
            url("sso/oidc_settings/redirect_url")
            parameter("email", email)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        // The body is a DataEnvelope, and only its data field is returned to the caller.
        response.body<DataEnvelope<OidcConfig>>().data
    }
}
