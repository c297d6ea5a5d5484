/*
 * Turns two AppAuth flows into suspend functions that return the successful response or throw. The
 * authorization request goes through an activity-result contract, and the callback-based token
 * exchange is bridged through a CompletableDeferred.
 */
package sso.auth

import androidx.appcompat.app.AppCompatActivity
import app.extensions.android.awaitResult
import kotlinx.coroutines.CompletableDeferred
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

suspend fun AuthorizationService.performAuthRequest(activity: AppCompatActivity, request: AuthorizationRequest): AuthorizationResponse {
    val authResult = activity.awaitResult(AuthRequestContract(this), request)
    // A response takes precedence, so it is returned even if an exception is also present.
    authResult.response?.let { return it }
    authResult.exception?.let { throw it }
    // Reached when the contract yields neither a response nor an error, for example after a
    // parsing failure.
    throw IllegalArgumentException("AuthorizationResponse is null")
}

suspend fun AuthorizationService.performTokenRequest(request: TokenRequest): TokenResponse {
    return CompletableDeferred<TokenResponse>().apply {
        // The callback completes the deferred, and await suspends until then, rethrowing any
        // exception it was completed with.
        this@performTokenRequest.performTokenRequest(request, { response, exception -> onTokenResult(this, response, exception) })
    }.await()
}

/**
 * The exception is checked first, so a callback carrying both an exception and a response fails
 * rather than succeeds.
 */
private fun onTokenResult(deferred: CompletableDeferred<TokenResponse>, tokenResponse: TokenResponse?, exception: AuthorizationException?) {
    if (exception != null) {
        deferred.completeExceptionally(exception)
        return
    }
    if (tokenResponse == null) {
        deferred.completeExceptionally(IllegalArgumentException("TokenResponse is null"))
        return
    }
    deferred.complete(tokenResponse)
}
