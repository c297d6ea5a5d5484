/*
 * Checks on Robolectric that the workspaces screen lists each workspace of the signed-in account.
 * The test adds a second workspace on the stub server and stores the owner's token. It then mounts
 * WorkspacesScreen as the Conductor root of a bare activity. Finally it idles the main looper
 * until the RecyclerView holds two workspace items and compares their company names.
 */
package workspaces

import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.store.IdTokenStore
import com.belbero.repository.account.AccountRepository
import com.belbero.workspaces.item.WorkspaceItem
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import com.mikepenz.fastadapter.FastAdapter
import java.time.Duration
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The workspaces screen: its list (WorkspacesComponent over WorkspacesDataSource) shows each
 * workspace of the signed-in account, as the stubs/ server has them.
 */
@RunWith(RobolectricTestRunner::class)
class WorkspacesScreenTest {
    private val stub = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun tearDown() {
        // Destroys the screen, which destroys its view model.
        activityController.pause().stop().destroy()
        stub.stop()
    }

    @Test
    fun theListShowsTheAccountsWorkspaces() {
        val token = stub.newWorkspaceOwner("wyn@example.test")
        val koin = stub.koin(token)
        val accountId = stub.server.withState { it.users.getValue(token.id).accountId }
        // The `!!` fails the test here if the stub server hands back no workspace.
        stub.call { koin.get<AccountRepository>().createWorkspace(accountId, "Second") }.data!!
        // The token is stored before the activity and screen exist.
        koin.get<IdTokenStore>().let { store -> stub.call { store.replaceData(token) } }

        val activity = activityController.setup().get()
        // LeakCanary's AppWatcher is installed once per JVM, with no watchers; the guard skips it
        // for later tests in the same process.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // Set before the content view, so views inflated into it get a MaterialComponents theme.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(WorkspacesScreen()))

        fun names(): List<String> {
            // Gives an empty list until the RecyclerView with this id exists and carries a
            // FastAdapter.
            val adapter = container.findViewById<RecyclerView>(R.id.back)?.adapter as? FastAdapter<*> ?: return emptyList()
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? WorkspaceItem)?.workspace?.company?.name }
        }
        // Idle the looper until the list has loaded (a minute at most: CI may be busy).
        val deadline = System.currentTimeMillis() + 60_000
        while (names().size < 2 && System.currentTimeMillis() < deadline) {
            // Advances the paused main looper by 50 ms at a time, running what falls due; the
            // sleep leaves other threads time to deliver their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
        // Sorted, so the order in which the list shows the two workspaces is not checked.
        assertEquals(listOf("Acme", "Second"), names().sorted())
    }
}
