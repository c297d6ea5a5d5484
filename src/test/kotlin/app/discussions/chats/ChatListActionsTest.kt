package app.discussions.chats

import app.di4.StubApi
import app.main.MainScreen
import app.R
import folder.FolderScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** The chat list's long-press actions, from the launcher: archive and leave keep the list, without the chat. */
@RunWith(RobolectricTestRunner::class)
class ChatListActionsTest {

    private val api = StubApi()
    private var launcher: LaunchedApp? = null

    @After
    fun stop() {
        launcher?.close()
        api.stop()
    }

    @Test
    fun archiveAndLeaveKeepTheChatListWithoutTheChat() {
        val owner = api.newWorkspaceOwner("ada@example.test")
        api.put(owner, "profile", """{"user":{"name":"Ada"}}""")  // a user without a name is sent to set it up first
        val general = api.newChat(owner, "General")
        val design = api.newChat(owner, "Design")
        api.newChat(owner, "Travel")
        api.koin(owner)
        val app = LaunchedApp().also { launcher = it }

        app.tap("General", long = true)
        app.tap("Archive")
        app.tap("Yes")
        app.waitFor("General archived") { api.server.withState { it.chats.getValue(general.id).archived } }
        app.waitFor("the list without General") { "General" !in app.texts() && "Travel" in app.texts() }

        app.tap("Design", long = true)
        app.tap("Leave chat")
        app.tap("Yes")
        app.waitFor("the list without Design") { "Design" !in app.texts() && "Travel" in app.texts() }
        assertFalse(api.server.withState { owner.id in it.chats.getValue(design.id).members })
        assertEquals(listOf(MainScreen::class.java), app.router.backstack.map { it.controller.javaClass })
    }

    /** The create button's sheet: "New folder" opens the new folder screen, where an empty name shows the field's error. */
    @Test
    fun newFolderWithAnEmptyNameShowsTheFieldsError() {
        val owner = api.newWorkspaceOwner("fia@example.test")
        api.put(owner, "profile", """{"user":{"name":"Fia"}}""")
        api.newChat(owner, "General")
        api.koin(owner)
        val app = LaunchedApp().also { launcher = it }

        app.waitFor("the chat list") { "General" in app.texts() }
        app.tap(R.id.fab)
        app.tap("New folder")
        app.waitFor("the new folder screen") { app.router.backstack.last().controller is FolderScreen }
        app.tap("Create folder")
        app.waitFor("the field's error") { "Title is empty" in app.texts() }
    }
}
