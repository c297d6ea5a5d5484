package app.login

import account.NewAccountDeeplink
import actions2.DataAction
import actions2.DeeplinkAction
import app.store.IdTokenStore
import auth.AuthViewModel
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountDataStore
import deeplinks.WorkspacesDeeplink
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.CoroutineStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer
import stubserver.callWhileLooping

/**
 * Sign-in by email and emailed code against the stub server: the email step mails a code and
 * asks for the code form, the code form signs in and the account's token is stored.
 */
@RunWith(RobolectricTestRunner::class)
class EmailCodeSignInTest {
    private val server = StubServer().start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    private val koin get() = GlobalContext.get()

    private fun joinTheAppToTheServer() {
        // base_url names port 8080; this test's server took a free port.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
    }

    @Test
    fun emailAndMailedCodeSignInAndStoreTheToken() {
        joinTheAppToTheServer()
        val email = "kate@example.test"
        val auth = AuthViewModel()
        val authEvents = scope.async(start = CoroutineStart.UNDISPATCHED) { auth.events.first() }
        auth.username.value = email
        call { auth.onMainClick() }
        assertEquals("code", (call { withTimeout(10_000) { authEvents.await() } } as DataAction).data)
        val code = server.lastCode(email)
        assertNotNull(code)

        val codeForm = AuthCodeViewModel(auth.buildAuthRequest())
        val codeEvents = scope.async(start = CoroutineStart.UNDISPATCHED) { codeForm.actions.first() }
        codeForm.immediateScope.value = code!!
        call { codeForm.onCodeReady() }

        // A new account without a workspace goes through the new-account steps to the workspaces list.
        val next = (call { withTimeout(10_000) { codeEvents.await() } } as DeeplinkAction).deeplink as NewAccountDeeplink
        assertTrue(next.next is WorkspacesDeeplink)
        assertTrue(koin.get<IdTokenStore>().currentValue().jwt.isNotEmpty())
        val account = call { koin.get<AccountDataStore>().firstValue() }.single()
        assertEquals(email, account.email)
        assertEquals(account.id, next.accountId)
    }

    @Test
    fun aWrongCodeShowsTheServersMessageAndSignsNobodyIn() {
        joinTheAppToTheServer()
        val email = "lena@example.test"
        val codeForm = AuthCodeViewModel(AuthRequest(email = email))
        call { codeForm.onResend {} }
        val mailed = server.lastCode(email)!!
        codeForm.immediateScope.value = if (mailed == "000000") "111111" else "000000"
        call { codeForm.onCodeReady() }

        assertEquals("Invalid code", codeForm.errorFlow.value)
        assertEquals("", koin.get<IdTokenStore>().currentValue().jwt)
    }
}
