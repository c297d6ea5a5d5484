package note.screen

import android.widget.EditText
import android.widget.ImageButton
import androidx.core.view.children
import app.R
import app.di4.StubApi
import co.quateto.messenger.ChatScreen
import com.belbero.model.bootstrap.IdToken
import com.google.android.material.appbar.MaterialToolbar
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** A chat's note, from the chat's menu (its "Notes" entry): written and saved on the server on leaving it. */
@RunWith(RobolectricTestRunner::class)
class NoteFromChatMenuTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    /** The app from the launcher on [chatId], then the chat's menu → "Notes": the app and the note's editor once shown. */
    private fun openNote(token: IdToken, chatId: Long): Pair<LaunchedApp, EditText> {
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/$chatId").also { this.app = it }
        app.waitFor { app.top is ChatScreen }
        app.tapToolbarIcon()
        app.tap("Notes")
        app.waitFor { app.top is NoteFragment }
        val editor = app.top!!.view!!.findViewById<EditText>(R.id.note_editor)!!
        app.waitFor { editor.isShown }
        return app to editor
    }

    @Test
    fun aNoteOpenedFromTheChatMenuIsSavedOnTheServer() {
        val token = api.newWorkspaceOwner("nina@example.test").also { api.put(it, "profile", """{"user":{"name":"Nina"}}""") }
        val chat = api.newChat(token, "Plans")
        val (app, editor) = openNote(token, chat.id)
        app.tap(editor)
        app.type("Order the banners")
        app.router.handleBack()
        app.waitFor { api.server.withState { it.chats.getValue(chat.id).note?.content } == "Order the banners" }
    }

    /** The note screen's toolbar shows "Note" and an arrow, and the arrow saves the note and goes back to the chat. */
    @Test
    fun theNotesArrowSavesTheNoteAndGoesBack() {
        val token = api.newWorkspaceOwner("nina@example.test").also { api.put(it, "profile", """{"user":{"name":"Nina"}}""") }
        val chat = api.newChat(token, "Plans")
        val (app, editor) = openNote(token, chat.id)
        app.tap(editor)
        app.type("Call the printer")
        app.waitFor("the title") { "Note" in app.texts() }
        app.tap(app.view<MaterialToolbar>(R.id.note_toolbar).children.filterIsInstance<ImageButton>().single())
        app.waitFor { app.top is ChatScreen && api.server.withState { it.chats.getValue(chat.id).note?.content } == "Call the printer" }
    }

    /** An archived chat's note, from the chat's menu, opens read-only: its editor takes no taps. */
    @Test
    fun anArchivedChatsNoteOpensReadOnly() {
        val token = api.newWorkspaceOwner("nina@example.test").also { api.put(it, "profile", """{"user":{"name":"Nina"}}""") }
        val chat = api.newChat(token, "Plans")
        api.put(token, "chats/${chat.id}/archive", "{}")
        val (_, editor) = openNote(token, chat.id)
        assertFalse(editor.isEnabled)
    }
}
