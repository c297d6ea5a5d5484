package workspace.screen.select

import actions2.DeeplinkAction
import app.di4.StubApi
import app.login.AuthCodeViewModel
import com.belbero.model.account.AuthRequest
import com.belbero.repository.account.AccountDataStore
import org.koin.core.parameter.parametersOf
import workspaces.WorkspacesViewModel
import app.model.InitialRoute
import app.store.IdTokenStore
import app.store.ProfileStore
import com.belbero.repository.account.AccountRepository
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Switching workspace from the workspaces list: the app's session moves to the picked workspace's
 * profile, whose bootstrap is loaded, and the screen goes on to the home screen; a second account
 * signed in on the device is switched to the same way and logged out alone.
 */
@RunWith(RobolectricTestRunner::class)
class SwitchWorkspaceTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theSessionMovesToThePickedWorkspace() {
        val token = stub.newWorkspaceOwner("wes@example.test")
        val koin = stub.koin(token)
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }
        val second = stub.call { koin.get<AccountRepository>().createWorkspace(accountId, "Second") }.data!!
        koin.get<IdTokenStore>().let { store -> stub.call { store.replaceData(token) } }

        // As SwitchWorkspaceScreen asks for it (the workspaces module).
        val switch = koin.get<SwitchWorkspaceViewModel>()
        val next = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { switch.events.first() }
        switch.switchWorkspace(second.profile.id, InitialRoute())
        assertTrue((stub.call { next.await() } as DeeplinkAction).deeplink is InitialRoute)
        assertEquals(second.profile.id, koin.get<IdTokenStore>().currentValue().id)
        assertEquals(second.profile.id, koin.get<ProfileStore>().currentValue().id)
        switch.destroy()
    }

    @Test
    fun anotherAccountsWorkspaceIsSwitchedToAndLoggingThatAccountOutKeepsTheFirst() {
        val koin = stub.koin(stub.newWorkspaceOwner("abe@example.test"))
        val accounts = koin.get<AccountDataStore>()
        // A second account signs in on this device with its mailed code, as adding an account does.
        val codeForm = AuthCodeViewModel(AuthRequest(email = "bea@example.test"))
        stub.call { codeForm.onResend {} }
        codeForm.immediateScope.value = stub.server.lastCode("bea@example.test")!!
        stub.call { codeForm.onCodeReady() }
        val bea = stub.call { accounts.data.first { it.size == 2 } }.first { it.email == "bea@example.test" }
        val beta = stub.call { koin.get<AccountRepository>().createWorkspace(bea.id, "Beta") }.data!!

        val switch = koin.get<SwitchWorkspaceViewModel>()
        val next = stub.scope.async(start = CoroutineStart.UNDISPATCHED) { switch.events.first() }
        switch.switchWorkspace(beta.profile.id, InitialRoute())
        stub.call { next.await() }
        switch.destroy()
        assertEquals(beta.profile.id, koin.get<ProfileStore>().currentValue().id)

        // Logging out from the workspaces list (the account menu) ends that account's session only:
        // the app's refresh of the workspaces then lists the first account's workspace alone.
        val list = koin.get<WorkspacesViewModel> { parametersOf(true) }
        stub.call { list.logout(accounts.firstValue().first { it.id == bea.id }) }
        list.destroy()
        assertEquals(listOf("Acme"), stub.call { koin.get<AccountRepository>().updateWorkspaces() }.data!!.data.flatMap { it.workspaces }.map { it.company.name })
    }
}
