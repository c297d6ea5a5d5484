package app.invite.chat

import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.di4.StubApi
import chat.discussion.DiscussionDetailsScreen
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.LaunchedApp

/** Issue 53 (5), from the launcher: an invitation to a chat by email, with no free licence in the workspace. */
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

    /** Chat info → Add → "Search people" → an address → "Invite … by email" → continue → Send invitations: refused, shown, no one added. */
    @Test
    fun anInvitationByEmailIsRefusedWithoutAFreeLicence() {
        val ann = api.newWorkspaceOwner("ann@example.test").also { api.put(it, "profile", """{"user":{"name":"Ann"}}""") }
        val chat = api.newChat(ann, "General")
        val app = LaunchedApp(api, ann).also { this.app = it }
        app.tap("General")
        app.waitFor("the chat") { app.top is co.quateto.messenger.ChatScreen }
        app.tap("General")  // the chat's title opens its info
        app.waitFor("the chat's info") { app.top is DiscussionDetailsScreen }
        app.tap(app.top!!.view!!.findViewById<View>(R.id.fab)!!)  // its members tab's Add
        app.tap("Search people")
        app.type("ivan@example.test")
        app.tap("Invite ivan@example.test by email")
        // The round continue button at the bottom.
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInRoot.top > app.activity.window.decorView.height / 2 }
        app.tap("Send invitations")

        app.waitFor("the server's refusal shown") { ShadowToast.getTextOfLatestToast() == "Payment Required" }
        assertTrue(api.server.withState { state -> state.accountByEmail("ivan@example.test")?.let { state.usersOf(it.id) }.isNullOrEmpty() })
        assertTrue(api.server.withState { state -> state.chats.getValue(chat.id).members.keys.none { state.users.getValue(it).user.email == "ivan@example.test" } })
    }
}
