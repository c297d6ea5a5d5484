package app.discussions.chats

import app.di4.StubApi
import app.main.MainScreen
import app.R
import folder.FolderScreen
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belbero.socket.model.EventKey
import com.belbero.ui.views.input.InputFieldView
import com.belbero.socket.model.FolderEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp
import co.quateto.discussions.item.ButtonItem
import co.quateto.discussions.model.FolderButton
import co.quateto.messenger.ChatScreen
import com.mikepenz.fastadapter.FastAdapter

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

    /** The list's rows as shown, top to bottom: a folder's title, a chat's name, or "…" for a folder's spinner. */
    private fun LaunchedApp.rows(): List<String> = view<RecyclerView>(R.id.recycler).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }.mapNotNull { row ->
            if ((row as? ViewGroup)?.getChildAt(0) is ProgressBar) "…"
            else (row.findViewById<TextView>(R.id.title) ?: row.findViewById<TextView>(R.id.name))?.text?.toString()
        }
    }

    /** A chat that Team and the custom folder Projects both hold, archived from the list: each folder keeps its other rows once. */
    @Test
    fun archivingAChatTwoFoldersHoldLeavesEachFoldersRowsOnce() {
        val owner = api.newWorkspaceOwner("rita@example.test")
        api.put(owner, "profile", """{"user":{"name":"Rita"}}""")
        val oldPlans = api.newChat(owner, "Old plans")
        api.newChat(owner, "General")
        api.newChat(owner, "Roadmap")
        val projects = Regex("\"id\":(\\d+)").find(api.post(owner, "menu/folders", """{"folder":{"title":"Projects"}}"""))!!.groupValues[1]
        api.put(owner, "menu/chats/${oldPlans.id}", """{"folder_id":$projects}""")
        val koin = api.koin(owner)
        val events = api.socketEvents(koin, owner)
        // The network is slow with the folders the list asks for again after the archive: they come once the socket
        // has brought the archive's two folder.chats_updated, so these reach the list while it reloads.
        val seen = AtomicInteger(Int.MAX_VALUE)
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (request.url.pathSegments.takeLast(2) == listOf("menu", "folders") && events.size >= seen.get()) withTimeoutOrNull(10_000) {
                while (events.drop(seen.get()).count { it is FolderEvent && it.key == EventKey.FOLDER_CHATS_UPDATED } < 2) delay(20)
            }
            execute(request)
        }
        val app = LaunchedApp().also { launcher = it }
        val before = listOf("Team", "Roadmap", "General", "Old plans", "Projects", "Old plans")
        app.waitFor("both folders' rows") { app.rows().filter { it in before || it == "…" } == before }

        app.tap("Old plans", long = true)
        app.tap("Archive")
        seen.set(events.size)
        app.tap("Yes")
        app.waitFor("Old plans archived") { api.server.withState { it.chats.getValue(oldPlans.id).archived } }
        val after = listOf("Team", "Roadmap", "General", "Projects")
        // Loaded (no spinner left) with each folder's rows once.
        app.waitFor("each folder's rows once, without Old plans") { app.rows().filter { it in before || it == "…" } == after }
    }

    /** "Turn notifications off", then at once "Turn notifications on": the row and the next sheet show the chat unmuted. */
    @Test
    fun unmutingRightAfterMutingShowsTheChatUnmuted() {
        val owner = api.newWorkspaceOwner("una@example.test")
        api.put(owner, "profile", """{"user":{"name":"Una"}}""")
        val general = api.newChat(owner, "General")
        api.koin(owner)
        val app = LaunchedApp().also { launcher = it }
        fun muted() = api.server.withState { it.chats.getValue(general.id).members.getValue(owner.id).muted }
        fun mutedIcon() = app.view<RecyclerView>(R.id.recycler).let { list -> (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.name)?.text?.toString() == "General" }.findViewById<View>(R.id.muted)!!.isShown }

        app.tap("General", long = true)
        app.tap("Turn notifications off")
        app.waitFor("General muted") { muted() && mutedIcon() }
        app.tap("General", long = true)
        app.tap("Turn notifications on")
        app.waitFor("General unmuted") { !muted() && !mutedIcon() }
        app.tap("General", long = true)
        app.waitFor("the sheet") { "Turn notifications on" in app.texts() || "Turn notifications off" in app.texts() }
        assertTrue(app.texts().toString(), "Turn notifications off" in app.texts())
    }

    /** "Hide chat" on Carl's direct chat, then "Show chat" in the chat: the row goes, and comes back. */
    @Test
    fun aHiddenChatsRowGoesAndComesBackWithShowChat() {
        val owner = api.newWorkspaceOwner("olga@example.test")
        api.put(owner, "profile", """{"user":{"name":"Olga"}}""")
        val carl = api.newColleague(owner, "carl@example.test").also { api.put(it, "profile", """{"user":{"name":"Carl","last_name":"Nilsen"}}""") }
        val dialog = Regex("\"id\":(\\d+)").find(api.post(owner, "chats", """{"chat":{"personal":true,"user_id":${carl.id}}}"""))!!.groupValues[1].toLong()
        api.newMessage(carl, dialog, "Lunch at noon?")
        val app = LaunchedApp(api, owner).also { launcher = it }
        fun hidden() = api.server.withState { it.chats.getValue(dialog).members.getValue(owner.id).hidden }

        app.tap("Carl Nilsen", long = true)
        app.tap("Hide chat")
        app.waitFor("the row gone") { hidden() && "Carl Nilsen" !in app.texts() }

        // The personal folder's button: the direct messages, Carl's among them.
        val list = app.view<RecyclerView>(R.id.recycler)
        app.tap((0 until list.childCount).map(list::getChildAt)
            .first { ((list.adapter as FastAdapter<*>).getItem(list.getChildAdapterPosition(it)) as? ButtonItem)?.id == FolderButton.Settings })
        app.tap("Lunch at noon?")
        app.waitFor("Carl's chat") { app.top is ChatScreen }
        app.tapToolbarIcon()
        app.tap("Show chat")
        app.waitFor("shown") { !hidden() }
        app.router.handleBack(); app.router.handleBack()
        app.waitFor("the row back") { app.top is MainScreen && "Carl Nilsen" in app.texts() }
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

    /** The list with the custom folder Projects (holding General), its Edit folder screen opened and its title cleared. */
    private fun projectsEditorCleared(email: String): Pair<LaunchedApp, Long> {
        val owner = api.newWorkspaceOwner(email)
        api.put(owner, "profile", """{"user":{"name":"Rob"}}""")
        val general = api.newChat(owner, "General")
        val projects = Regex("\"id\":(\\d+)").find(api.post(owner, "menu/folders", """{"folder":{"title":"Projects"}}"""))!!.groupValues[1]
        api.put(owner, "menu/chats/${general.id}", """{"folder_id":$projects}""")
        val app = LaunchedApp(api, owner).also { launcher = it }
        app.waitFor("the folder Projects") { "Projects" in app.rows() }
        val row = app.view<RecyclerView>(R.id.recycler).let { list ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.title)?.text?.toString() == "Projects" }
        }
        app.tap(row.findViewById<View>(R.id.actions)!!)
        app.tap("Edit folder")
        val field = app.view<InputFieldView>(R.id.input).editText
        app.waitFor("the folder's title in its editor") { field.text.toString() == "Projects" }
        // Cleared as the keyboard's delete key does, through the field's input connection.
        app.tap(field)
        field.onCreateInputConnection(EditorInfo())!!.deleteSurroundingText(field.length(), 0)
        app.idle()
        return app to projects.toLong()
    }

    /** A folder renamed in its Edit folder screen shows its new title in the list. */
    @Test
    fun aFolderRenamedInItsEditorShowsItsNewTitle() {
        val (app, _) = projectsEditorCleared("rob@example.test")
        app.type("Plans")
        app.tap("Save")
        app.waitFor("the list with the folder's new title") { app.screens().none { it is FolderScreen } && "Plans" in app.rows() }
        assertFalse("Projects" in app.rows())
    }

    /** A folder's title saved empty is refused by the server, whose message the field shows; the title stays. */
    @Test
    fun anEmptyFolderTitleIsRefusedWithItsMessage() {
        val (app, projects) = projectsEditorCleared("ria@example.test")
        app.tap("Save")
        app.waitFor("the field's error") { "Title is empty" in app.texts() }
        assertEquals("Projects", api.server.withState { it.folders.getValue(projects).title })
    }
}
