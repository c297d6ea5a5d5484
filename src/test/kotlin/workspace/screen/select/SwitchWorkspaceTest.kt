package workspace.screen.select

import actions2.DeeplinkAction
import app.di4.StubApi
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
 * profile, whose bootstrap is loaded, and the screen goes on to the home screen.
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
}
