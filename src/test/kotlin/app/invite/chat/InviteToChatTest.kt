package app.invite.chat

import actions2.EmptyAction
import app.di5.UserRepository
import app.login.AuthCodeViewModel
import app.store.IdTokenStore
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountDataStore
import com.belbero.repository.account.AccountRepository
import datapoint.Result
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
import stubserver.newChat
import stubserver.callWhileLooping

/**
 * Inviting colleagues by email to a chat: the admin of a new workspace invites an address, the invite
 * screen closes, and the address is among the company's employees and in the chat.
 */
@RunWith(RobolectricTestRunner::class)
class InviteToChatTest {
    private val server = StubServer().start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T = scope.callWhileLooping(block)

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun invitedEmailJoinsTheCompanysEmployees() {
        val koin = GlobalContext.get()
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
        val email = "maria@example.test"
        val codeForm = AuthCodeViewModel(AuthRequest(email = email))
        call { codeForm.onResend {} }
        codeForm.immediateScope.value = server.lastCode(email)!!
        call { codeForm.onCodeReady() }
        val accountId = call { koin.get<AccountDataStore>().firstValue() }.single().id
        val workspace = call { koin.get<AccountRepository>().createWorkspace(accountId, "Acme") } as Result.Success
        // What LoginComponent does for a sole workspace: the token's user is its profile.
        call { koin.get<IdTokenStore>().updateData { it.copy(id = workspace.data.profile.id) } }

        // The owner's chat, made on the server; the invite names it.
        val chatId = server.change { state -> server.newChat(state, state.users.getValue(workspace.data.profile.id), "Sales", false, false, false, emptyList()).id }
        server.withState { state -> state.companies.values.single().licenses = 1 }  // the licence the admin buys for Ivan
        val invite = InviteToChatViewModel(listOf("ivan@example.test"), chatId = chatId)
        val closed = scope.async(start = CoroutineStart.UNDISPATCHED) { invite.actions.first() }
        call { invite.invite().join() }
        assertTrue(call { withTimeout(10_000) { closed.await() } } is EmptyAction)

        val employees = call { koin.get<UserRepository>().fetchEmployees(10, "", null) } as Result.Success
        assertEquals(setOf(email, "ivan@example.test"), employees.data.data.mapNotNull { it.email }.toSet())
        // The invited person is in the chat.
        val ivan = employees.data.data.single { it.email == "ivan@example.test" }.id
        assertTrue(server.withState { it.chats.getValue(chatId).members.containsKey(ivan) })
    }
}
