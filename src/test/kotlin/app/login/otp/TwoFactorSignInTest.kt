/*
 * Signs an account in with the stub server's mailed code, turns on two-factor auth with the
 * server's current authenticator code, then signs in again and finishes with the one-time
 * password. The app's HttpClient comes from Koin and has its port rewritten to this test's server,
 * so the interceptor must be in place before the first request. The mailed-code helper runs twice:
 * once to create the account and store its token, once after set-up to get the one-time password
 * step. The token read between the two calls shows that only the one-time password replaces it.
 */
package app.login.otp

import actions2.DeeplinkAction
import app.auth.AuthRequestArgs
import app.login.AuthCodeViewModel
import app.settings.otp.OtpSetupStep
import app.settings.otp.SetOtpViewModel
import app.store.IdTokenStore
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountDataStore
import deeplinks.WorkspacesDeeplink
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.callWhileLooping

/**
 * Two-factor sign-in: 2FA is turned on with the authenticator's code through the set-up steps,
 * after which the emailed code alone asks for the one-time password, and the right one signs in.
 */
@RunWith(RobolectricTestRunner::class)
class TwoFactorSignInTest {
    /**
     * Port 0 lets the system pick a free port; the interceptor later sends every request there.
     */
    private val server = StubServer().start(0)
    /**
     * With a SupervisorJob, a failing child job does not cancel the scope or the other jobs in it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    /** The code form, fed the code the server mailed; returns the action it ends with. */
    private fun signInWithMailedCode(email: String): Any {
        val codeForm = AuthCodeViewModel(AuthRequest(email = email))
        // Asks the server to mail a code, so that lastCode has one to read on the next line.
        call { codeForm.onResend {} }
        // Starting undispatched makes the collector subscribe at once, before onCodeReady can emit
        // the action it waits for.
        val next = scope.async(start = CoroutineStart.UNDISPATCHED) { codeForm.actions.first() }
        codeForm.immediateScope.value = server.lastCode(email)!!
        call { codeForm.onCodeReady() }
        return call { withTimeout(10_000) { next.await() } }
    }

    /** The authenticator's code, read away from the end of its 30-second window. */
    private fun currentOtp(accountId: Long): String {
        // For example, at 27,000 ms into a window it sleeps until the next window starts; reading
        // only up to 25,000 leaves at least 5 seconds to use the code before it changes.
        while (System.currentTimeMillis() % 30_000 > 25_000) Thread.sleep(100)
        return server.currentOtp(accountId)!!
    }

    @Test
    fun enabledTwoFactorAuthAsksForTheOneTimePasswordAtSignIn() {
        val koin = GlobalContext.get()
        // Each request keeps its path but goes to the stub server's port.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
        val email = "otto@example.test"
        // For a new email, this sign-in creates the account and stores its token; the action it
        // returns is not needed here.
        signInWithMailedCode(email)
        val accountId = call { koin.get<AccountDataStore>().firstValue() }.single().id

        val setUp = SetOtpViewModel(accountId, onlyRecovery = false)
        setUp.advanceStep()
        call { setUp.generateOtpSecret() }
        assertEquals(OtpSetupStep.CODE, setUp.step.value)
        setUp.onCodeChanged(currentOtp(accountId))
        call { setUp.enableOtp() }
        assertEquals(OtpSetupStep.RECOVERY, setUp.step.value)
        assertEquals(8, setUp.codes.value.size)

        // The second sign-in must leave this token unchanged, because the server asks for the
        // one-time password before it signs anyone in.
        val tokenBefore = koin.get<IdTokenStore>().currentValue().jwt
        val askOtp = signInWithMailedCode(email) as DeeplinkAction
        val request = (askOtp.deeplink as AuthRequestArgs).request
        assertEquals(tokenBefore, koin.get<IdTokenStore>().currentValue().jwt)

        val otpForm = OtpViewModel(request)
        val next = scope.async(start = CoroutineStart.UNDISPATCHED) { otpForm.getEvents().first() }
        otpForm.getOtpText().value = currentOtp(accountId)
        call { otpForm.submitOtp() }
        assertTrue((call { withTimeout(10_000) { next.await() } } as DeeplinkAction).deeplink is WorkspacesDeeplink)
        // Only the right one-time password makes the app store a new token.
        assertNotEquals(tokenBefore, koin.get<IdTokenStore>().currentValue().jwt)
    }
}
