package app.accountsetup

import account.verification.EmailVerificationPurpose
import app.di4.StubApi
import app.store.IdTokenStore
import com.belbero.model.account.AuthRequest
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.user.User
import com.belbero.repository.account.AccountRepository
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner

/**
 * Setting up after sign-up: a new account creates its workspace, fills in its own name and invites
 * a colleague, through the set-up view model as the workspaces module scopes it for the set-up pages.
 */
@RunWith(RobolectricTestRunner::class)
class AccountSetupTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aNewAccountCreatesItsWorkspaceNamesItselfAndInvitesAColleague() {
        val koin = stub.koin(IdToken())
        val accounts = koin.get<AccountRepository>()
        val email = "nina@example.test"
        stub.call { accounts.requestCode(email, EmailVerificationPurpose.LOGIN, false) }
        val accountId = stub.call { accounts.login(AuthRequest(email = email, code = stub.server.lastCode(email))) }.data!!.accountId!!

        // As the set-up pages (AccountSetupFragment, WorkspaceSetupScreen...) share it.
        val setup = koin.getOrCreateScope(ViewModelSetup::class.java.name, named(ViewModelSetup::class.java.name))
            .get<ViewModelSetup> { parametersOf(accountId) }
        setup.companyName.value = "Northwind"
        stub.call { setup.createWorkspace() }
        assertEquals("Northwind", setup.company.value?.name)

        val me = koin.get<IdTokenStore>().currentValue()
        setup.userName.value = "Nina"
        setup.lastName.value = "Reed"
        stub.call { setup.updateUser() }
        val client = koin.get<HttpClient>()
        val user = stub.call { client.get("users/${me.id}").body<User>() }
        assertEquals("Nina" to "Reed", user.name to user.lastName)

        setup.invitedEmails.value = setOf("omar@example.test")
        stub.call { setup.inviteUsers() }
        assertTrue(setup.inviteInProgress.value)
        assertTrue(stub.server.withState { state -> state.users.values.any { it.user.email == "omar@example.test" && it.user.companyId == setup.company.value?.id } })
        koin.getScopeOrNull(ViewModelSetup::class.java.name)?.close()
    }
}
