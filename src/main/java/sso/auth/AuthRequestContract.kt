/*
 * Wraps the AppAuth browser sign-in as an activity-result contract. createIntent asks the
 * authorization service for the request intent, and parseResult reads the authorization response
 * and error back out of the returned intent.
 */
package sso.auth

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService

class AuthRequestContract(private val authService: AuthorizationService) : ActivityResultContract<AuthorizationRequest, AuthRequestContract.AuthResult>() {

    override fun createIntent(context: Context, input: AuthorizationRequest): Intent = authService.getAuthorizationRequestIntent(input)

    /**
     * Either field may be null, and both are null when parsing fails.
     */
    class AuthResult(val response: AuthorizationResponse?, val exception: AuthorizationException?)

    override fun parseResult(resultCode: Int, intent: Intent?): AuthResult {
       // The outcome comes only from the intent. Any exception thrown while parsing is swallowed
       // and turned into an empty result.
       return runCatching {
            AuthResult(
                response = intent?.let { AuthorizationResponse.fromIntent(it) },
                exception = AuthorizationException.fromIntent(intent),
            )
        }.getOrElse { AuthResult(null, null) }
    }
}
