package folder

import actions2.EmptyAction
import actions2.SnackbarAction
import app.di4.StubApi
import datapoint.Result
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import melvezo.FolderRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** The folder screen's model (what the chat list's folder sheet opens as "Edit folder"), from folderModule. */
@RunWith(RobolectricTestRunner::class)
class FolderViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** A custom folder opens with its title; a new title saved closes the screen and renames the folder on the server. */
    @Test
    fun aFolderRenamedInItsEditScreenIsRenamedOnTheServer() {
        val token = api.newWorkspaceOwner("fay@example.test")
        val koin = api.koin(token)
        val folder = (api.call { koin.get<FolderRepository>().createOrEditFolder(-1L, "Clients") } as Result.Success).data
        val viewModel = koin.get<FolderViewModel> { parametersOf(folder.id) }
        api.call { viewModel.loading.first { !it } }
        assertEquals("Clients", viewModel.title.value)

        viewModel.title.value = "Partners"
        val action = api.call {
            coroutineScope {
                val closed = async(start = CoroutineStart.UNDISPATCHED) { viewModel.events.first() }
                viewModel.save()
                closed.await()
            }
        }
        assertEquals(EmptyAction, action)
        assertEquals("Partners", api.server.withState { it.folders.getValue(folder.id).title })
        viewModel.destroy()
    }

    /** A folder deleted on another device before its edit screen loads: the screen leaves its loading state and says why. */
    @Test
    fun aFolderThatFailsToLoadEndsLoadingWithASnackbar() {
        val token = api.newWorkspaceOwner("flo@example.test")
        val folderId = Regex("\"id\":(\\d+)").find(api.post(token, "menu/folders", """{"folder":{"title":"Clients"}}"""))!!.groupValues[1].toLong()
        api.delete(token, "menu/folders/$folderId")
        val koin = api.koin(token)

        val viewModel = koin.get<FolderViewModel> { parametersOf(folderId) }
        // Collected as the screen does, from its start: the model's events are not replayed.
        val shown = api.scope.async(Dispatchers.Main.immediate, start = CoroutineStart.UNDISPATCHED) { viewModel.events.first() }
        val event = api.call { withTimeoutOrNull(20_000) { shown.await() } }
        val loaded = api.call { withTimeoutOrNull(1_000) { viewModel.loading.first { !it } } }
        assertEquals(false, loaded)
        assertTrue(event is SnackbarAction)
        viewModel.destroy()
    }
}
