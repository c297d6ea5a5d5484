package folder

import actions2.EmptyAction
import app.di4.StubApi
import datapoint.Result
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import melvezo.FolderRepository
import org.junit.After
import org.junit.Assert.assertEquals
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
}
