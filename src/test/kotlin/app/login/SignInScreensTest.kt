package app.login

import actions2.DeeplinkAction
import app.auth.AuthRequestArgs
import app.login2.LoginNavigator
import app.navigation.DeeplinkRegistry
import app.store.IdTokenStore
import auth.AuthViewModel
import com.belbero.model.account.AuthRequest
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.StubTokens
import stubserver.callWhileLooping

/**
 * The code screen as loginModule joins it: for an account with two-factor auth on, the emailed
 * code entered on [AuthCodeScreen] signs nobody in yet and leads, through loginModule's navigator,
 * to the one-time password form. (The screens' views hold Material widgets whose colour lists
 * cannot be inflated under Robolectric here, see README, so the screen runs without its view.)
 */
@RunWith(RobolectricTestRunner::class)
class SignInScreensTest {
    private val server = StubServer().start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        server.stop()
    }

    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @Test
    fun theCodeScreenSendsATwoFactorAccountToTheOneTimePasswordForm() {
        val koin = GlobalContext.get()
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
        val email = "olga@example.test"
        server.withState { state ->
            state.newAccount(email).apply {
                otpSecret = StubTokens.newOtpSecret()
                otpActive = true
            }
        }
        // The email form's step: the server mails a code.
        call { AuthViewModel().apply { username.value = email }.requestLoginCode() }

        val screen = AuthCodeScreen(AuthRequest(email = email))
        val next = scope.async(start = CoroutineStart.UNDISPATCHED) { screen.uiState.first() }
        screen.codeFlow.value = server.lastCode(email)!!
        call { screen.onCodeComplete() }

        val otpStep = (call { withTimeout(10_000) { next.await() } } as DeeplinkAction).deeplink as AuthRequestArgs
        assertEquals(email, otpStep.request.email)
        assertTrue(koin.get<DeeplinkRegistry>().findNavigator(otpStep) is LoginNavigator)
        assertEquals("", koin.get<IdTokenStore>().currentValue().jwt)
    }
}
