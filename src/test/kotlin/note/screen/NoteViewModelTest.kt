package note.screen

import android.os.Looper
import app.cache2.LongKeyCache
import app.cache2.createLongKeyCache
import app.di4.StubApi
import app.R
import com.belbero.model.chat.Chat
import com.belbero.model.note.Note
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
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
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

    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun noteIsLoadedIntoTheEditorAnEditIsMarkedUnsavedAndSaveStoresIt() {
        val koin = api.koin(api.newWorkspaceOwner("nora@example.test"))
        // What noteModule registers for the view model (the module waits on the note screen).
        loadKoinModules(module {
            single<LongKeyCache<Note>>(named(Note::class.qualifiedName ?: "")) { createLongKeyCache(Note::class, 7200L, -1L) }
            single { NoteRepository() }
        })
        val chat = runBlocking {
            koin.get<HttpClient>().post("chats") {
                contentType(ContentType.Application.Json)
                setBody("""{"chat":{"name":"Plans"}}""")
            }.body<Chat>()
        }
        runBlocking { koin.get<NoteRepository>().saveNote(chat.id, "first draft", null) }

        val viewModel = NoteViewModel(chat.id)
        idleUntil { viewModel.noteState.value != null }
        assertEquals("first draft", viewModel.contentState.value)

        viewModel.contentState.value = "first draft, longer"
        val unsaved = RuntimeEnvironment.getApplication().getString(R.string.note_unsaved_changes)
        assertEquals(unsaved, runBlocking { viewModel.subtitle.first() })

        viewModel.save()
        idleUntil { runBlocking { koin.get<NoteRepository>().chatNote(chat.id).data?.content } == "first draft, longer" }
        assertEquals("first draft, longer", runBlocking { koin.get<NoteRepository>().chatNote(chat.id).data?.content })
        viewModel.destroy()
    }
}
