package folder

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import app.R
import app.di4.StubApi
import com.belbero.ui.views.input.InputFieldView
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.RouterTransaction
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import melvezo.FolderRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Creating a chat folder on the folder screen (folderModule, FolderRepository) against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class FolderScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The chat list the folder screen is opened over. */
    class ListScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: android.os.Bundle?): View = FrameLayout(container.context)
    }

    private fun loopUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @Test
    fun aNamedFolderIsCreatedAndTheScreenCloses() {
        val koin = api.koin(api.newWorkspaceOwner("fay@example.test"))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The screen's Material widgets ask for a Material theme.
        activity.setTheme(com.google.android.material.R.style.Theme_Material3_Light)
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(ListScreen()))
        router.pushController(RouterTransaction.with(FolderScreen(-1L)))
        loopUntil { container.findViewById<View>(R.id.input) != null }

        container.findViewById<InputFieldView>(R.id.input)!!.editText.setText("Projects")
        container.findViewById<View>(R.id.button)!!.performClick()
        loopUntil { router.backstackSize == 1 }

        assertTrue(router.backstack.single().controller is ListScreen)
        val folders = runBlocking { koin.get<FolderRepository>().allFolders(forced = true) } as Result.Success
        assertTrue(folders.data.map { it.title }.toString(), "Projects" in folders.data.map { it.title })
    }

    @Test
    fun anExistingFolderLoadsItsTitleAndIsDeleted() {
        val koin = api.koin(api.newWorkspaceOwner("gus@example.test"))
        val repository = koin.get<FolderRepository>()
        val created = runBlocking { repository.createOrEditFolder(-1L, "Clients") } as Result.Success

        val model = koin.get<FolderViewModel> { org.koin.core.parameter.parametersOf(created.data.id) }
        loopUntil { !model.loading.value }
        assertEquals("Clients", model.title.value)

        runBlocking { model.delete() }
        val folders = runBlocking { repository.allFolders(forced = true) } as Result.Success
        assertTrue("Clients" !in folders.data.map { it.title })
        model.destroy()
    }
}
