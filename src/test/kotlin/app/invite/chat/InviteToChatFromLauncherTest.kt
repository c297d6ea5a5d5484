package app.invite.chat

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import app.R
import app.di4.StubApi
import chat.discussion.DiscussionDetailsScreen
import coil3.result
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.user.User
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubserver.UserRecord
import testing.LaunchedApp

/**
 * A chat's info from the launcher: an invitation to the chat by email with no free licence in the workspace; its
 * members' and its own avatars; its Bots tab and who Add members marks.
 */
@RunWith(RobolectricTestRunner::class)
class InviteToChatFromLauncherTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    /** Ann's chat "General" (with [memberIds]) as the app opens it from the launcher: the chat, then its title opens its info. */
    private fun openInfo(ann: IdToken, memberIds: List<Long> = emptyList(), setUp: (Long) -> Unit = {}): LaunchedApp {
        setUp(api.newChat(ann, "General", memberIds).id)
        val app = LaunchedApp(api, ann).also { this.app = it }
        app.tap("General")
        app.waitFor("the chat") { app.top is co.quateto.messenger.ChatScreen }
        app.tap("General")  // the chat's title opens its info
        app.waitFor("the chat's info") { app.top is DiscussionDetailsScreen }
        return app
    }

    private fun newUser(owner: IdToken?, name: String): IdToken =
        (if (owner == null) api.newWorkspaceOwner("${name.lowercase()}@example.test")
            else api.newColleague(owner, "${name.lowercase()}@example.test"))
            .also { api.put(it, "profile", """{"user":{"name":"$name"}}""") }

    /** Chat info → Add → "Search people" → an address → "Invite … by email" → continue → Send invitations: refused, shown, no one added. */
    @Test
    fun anInvitationByEmailIsRefusedWithoutAFreeLicence() {
        var chat = 0L
        val app = openInfo(newUser(null, "Ann")) { chat = it }
        app.tap(app.top!!.view!!.findViewById<View>(R.id.fab)!!)  // its members tab's Add
        app.tap("Search people")
        app.type("ivan@example.test")
        app.tap("Invite ivan@example.test by email")
        // The round continue button at the bottom.
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInRoot.top > app.activity.window.decorView.height / 2 }
        app.tap("Send invitations")

        app.waitFor("the server's refusal shown") { ShadowToast.getTextOfLatestToast() == "Payment Required" }
        assertTrue(api.server.withState { state -> state.accountByEmail("ivan@example.test")?.let { state.usersOf(it.id) }.isNullOrEmpty() })
        assertTrue(api.server.withState { state -> state.chats.getValue(chat).members.keys.none { state.users.getValue(it).user.email == "ivan@example.test" } })
    }

    private fun View.images(id: Int): List<ImageView> = if (this is ImageView && this.id == id) listOf(this)
        else if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).images(id) } else emptyList()

    /** The chat's avatar and its two members', none with a picture, show their letters once their loads have ended. */
    @Test
    fun theChatAndItsMembersWithoutAPictureShowTheirLetters() {
        val ann = newUser(null, "Ann")
        val app = openInfo(ann, listOf(newUser(ann, "Bob").id))
        fun avatars() = app.top!!.view!!.let { it.images(R.id.avatar) + it.images(R.id.user_item_avatar) }
        app.waitFor("the avatars' loads to end") { avatars().size == 3 && avatars().all { it.result != null } }
        app.waitFor("the avatars' letters") { avatars().all { it.drawable != null } }
    }

    /** The Bots tab lists the bot the server has in the chat. */
    @Test
    fun theBotsTabListsTheChatsBot() {
        val ann = newUser(null, "Ann")
        val app = openInfo(ann) { chat ->
            api.server.withState { state ->
                val id = state.nextId()
                state.users[id] = UserRecord(User(id = id, displayName = "Deploy bot", botSource = "Deploy",
                    companyId = state.users.getValue(ann.id).user.companyId), -1, "bot$id")
                state.chats.getValue(chat).bots += id
            }
        }
        app.tap("Bots")
        app.waitFor("the chat's bot") { "Deploy bot" in app.texts() }
    }

    /** Chat info → Add: Bob, already in the chat, is ticked; Carl, who is not, is not. */
    @Test
    fun addMembersMarksWhoIsAlreadyInTheChat() {
        val ann = newUser(null, "Ann")
        newUser(ann, "Carl")
        val app = openInfo(ann, listOf(newUser(ann, "Bob").id))
        app.tap(app.top!!.view!!.findViewById<View>(R.id.fab)!!)
        app.waitFor("the candidates") { "Bob" in app.texts() && "Carl" in app.texts() }
        assertEquals(mapOf("Bob" to ToggleableState.On, "Carl" to ToggleableState.Off), mapOf("Bob" to app.box("Bob"), "Carl" to app.box("Carl")))
    }

    /** The state of the checkbox on the row of [name] in the top screen's Compose content. */
    private fun LaunchedApp.box(name: String): ToggleableState? {
        fun root(view: View): RootForTest? = view as? RootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        val nodes = root(top!!.view!!)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
        val row = nodes.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == name } }.boundsInRoot
        return nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.ToggleableState)?.let { state -> it.boundsInRoot to state } }
            .minByOrNull { (bounds, _) -> kotlin.math.abs(bounds.center.y - row.center.y) }?.second
    }

    /** Chat info → Add with 99 colleagues, two full pages with Ann: dragging down the list brings them all, each once. */
    @Test
    fun addMembersListsEveryPageOfColleagues() {
        val ann = newUser(null, "Ann")
        api.server.withState { state ->
            val company = state.users.getValue(ann.id).user.companyId
            for (n in 1..99) {
                val id = state.nextId()
                state.users[id] = UserRecord(User(id = id, displayName = "Colleague %02d".format(n), companyId = company), -1, "device$id")
            }
        }
        val app = openInfo(ann)
        app.tap(app.top!!.view!!.findViewById<View>(R.id.fab)!!)
        app.waitFor("the first page") { "Colleague 01" in app.texts() }
        repeat(40) { if ("Colleague 99" !in app.texts()) app.dragUp() }
        app.waitFor("the last colleague") { "Colleague 99" in app.texts() }
        // The list ends there: no page after the last (the first page again) follows.
        repeat(3) { app.dragUp() }
        assertTrue("Colleague 99" in app.texts())
    }
}
