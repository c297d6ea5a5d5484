/*
 * Builds an AppAuth AuthorizationRequest for a local configuration and feeds
 * AuthRequestContract.parseResult three inputs: a successful AuthorizationResponse intent, the
 * intent of an ACCESS_DENIED exception, and no intent at all. The assertions show which of
 * response and exception each case fills.
 */
package sso.auth

import android.app.Activity
import android.net.Uri
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * SSO sign-in: what the browser hands back is read into the response or the error, and an
 * unreadable result gives neither.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AuthRequestContractTest {

    private val contract = AuthRequestContract(AuthorizationService(RuntimeEnvironment.getApplication()))

    private val request = AuthorizationRequest.Builder(
        AuthorizationServiceConfiguration(
            Uri.parse("http://127.0.0.1:8080/sso/auth"),
            Uri.parse("http://127.0.0.1:8080/api/v3/sso/oidc_settings/token"),
        ),
        "app",
        ResponseTypeValues.CODE,
        Uri.parse("app://sso"),
    ).build()

    @Test
    fun browserResultIsReadAsResponseOrError() {
        // Built from the request, so the response carries that request's own state.
        val ok = AuthorizationResponse.Builder(request).setAuthorizationCode("c0de").setState(request.state).build()
        val fromOk = contract.parseResult(Activity.RESULT_OK, ok.toIntent())
        assertEquals("c0de", fromOk.response?.authorizationCode)
        assertNull(fromOk.exception)

        // The error intent is passed with RESULT_CANCELED and must come back as the same
        // exception, with no response.
        val denied = AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.toIntent()
        val fromDenied = contract.parseResult(Activity.RESULT_CANCELED, denied)
        assertNull(fromDenied.response)
        assertEquals(AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED, fromDenied.exception)

        // A null intent gives a result with both fields null rather than throwing.
        val none = contract.parseResult(Activity.RESULT_CANCELED, null)
        assertNull(none.response)
        assertNull(none.exception)
    }
}
