/*
 * Checks the note screen's view model against the stub server. A chat is created over the app's
 * own HttpClient and given a note through NoteRepository. The view model for that chat then comes
 * from Koin, and the main looper is stepped until the note loads. The test edits the content,
 * reads the unsaved subtitle and saves, confirming the save by reading the note back through the
 * repository.
 */
package note.screen

import android.os.Looper
import app.navigation.DeeplinkRegistry
import app.notes.di.NoteDeeplinkHandler
import app.select.key.SelectionKey
import app.di4.StubApi
import app.R
import com.belbero.model.chat.Chat
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import repository.note.NoteRepository
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NoteViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Advances the main looper in 10 ms steps until done holds or 10 s of wall time pass; unlike
     * awaitMain it does not fail on timeout, leaving that to the assertion after it.
     */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            // idleFor moves the looper's clock forward, so delayed main-thread tasks run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun noteIsLoadedIntoTheEditorAnEditIsMarkedUnsavedAndSaveStoresIt() {
        val koin = api.koin(api.newWorkspaceOwner("nora@example.test"))
        // post and body are suspend calls, so runBlocking runs them from the test thread.
        val chat = runBlocking {
            koin.get<HttpClient>().post("chats") {
                contentType(ContentType.Application.Json)
                setBody("""{"chat":{"name":"Plans"}}""")
            }.body<Chat>()
        }
        // The note exists before the view model is created, so its first load has content to show.
        runBlocking { koin.get<NoteRepository>().saveNote(chat.id, "first draft", null) }

        // The note deeplink opens NoteFragment through noteModule's navigator; the screen takes its
        // view model from the same module.
        assertTrue(koin.get<DeeplinkRegistry>().findNavigator(SelectionKey(chat.id, true)) is NoteDeeplinkHandler)
        // parametersOf hands the chat id to the view model's Koin definition.
        val viewModel = koin.get<NoteViewModel> { parametersOf(chat.id) }
        // noteState is null until the load finishes; contentState is read only after that.
        idleUntil { viewModel.noteState.value != null }
        assertEquals("first draft", viewModel.contentState.value)

        viewModel.contentState.value = "first draft, longer"
        val unsaved = RuntimeEnvironment.getApplication().getString(R.string.note_unsaved_changes)
        assertEquals(unsaved, runBlocking { viewModel.subtitle.first() })

        viewModel.save()
        // save completes asynchronously, so the looper is stepped until the repository returns the
        // new text.
        idleUntil { runBlocking { koin.get<NoteRepository>().chatNote(chat.id).data?.content } == "first draft, longer" }
        assertEquals("first draft, longer", runBlocking { koin.get<NoteRepository>().chatNote(chat.id).data?.content })
        viewModel.destroy()
    }
}
