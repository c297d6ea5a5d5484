/*
 * Launches the app against a stub API and checks three things. A thread's members button opens
 * that thread's members. Back from the global search and then from the chats tab finishes the
 * activity while the tab still shows its chat. Members added from the chat info reach both the
 * server and the open list. Each test seeds the server through api, starts a LaunchedApp kept in
 * app so that stop can close it, and then drives the app with taps, waiting on what the screens
 * and the server's state show.
 */
package co.quateto.messenger

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.di4.StubApi
import app.discussions.chats.ChatsScreen
import app.main.MainScreen
import app.members.chat.ChatMembersScreen
import chat.discussion.DiscussionDetailsScreen
import com.belbero.model.bootstrap.IdToken
import kotlinx.coroutines.cancel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** Chat screens that stay put, from the launcher. */
@RunWith(RobolectricTestRunner::class)
class ChatScreensStayPutTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    /**
     * Stores a profile name for the account and returns the same token; the tests later look for
     * these names as text in members lists.
     */
    private fun person(token: IdToken, name: String) = token.also { api.put(it, "profile", """{"user":{"name":"$name"}}""") }

    /**
     * This is created on first use inside a test, not when the test instance is built.
     */
    private val token by lazy { person(api.newWorkspaceOwner("olga@example.test"), "Olga") }

    /**
     * Sends Back through the activity's dispatcher, the same path the later waits observe for
     * screens being popped or the activity finishing.
     */
    private fun LaunchedApp.back() = (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()

    @Test
    fun theMembersButtonOfAThreadOpensItsMembers() {
        val bob = person(api.newColleague(token, "bob@example.test"), "Bob")
        val chat = api.newChat(token, "Design", listOf(bob.id))
        val rootId = Json.parseToJsonElement(api.newMessage(token, chat.id, "Which colour?")).jsonObject["id"]!!.jsonPrimitive.long
        // PATCHing the root's thread answers with the thread's own chat id under data.chat_id, and
        // Bob's reply goes into that chat.
        val threadChatId = Json.parseToJsonElement(api.patch(token, "messages/$rootId/thread", "{}")).jsonObject["data"]!!.jsonObject["chat_id"]!!.jsonPrimitive.long
        api.newMessage(bob, threadChatId, "Blue, like the site")
        // The link names the root through thread_message_id, and the wait below looks for the
        // reply posted only in the thread's chat.
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}?thread_message_id=$rootId").also { this.app = it }
        app.waitFor { "Blue, like the site" in app.texts() }

        // The members button in the thread's top bar shows their count beside their avatars.
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "2" } == true && it.boundsInWindow.top < 300 }
        // The members screen must be bound to the thread's chat id, not the parent chat's, and
        // must list both Olga and Bob under its title.
        app.waitFor { (app.top as? ChatMembersScreen)?.chatId == threadChatId && app.texts().containsAll(listOf("Thread members", "Olga", "Bob")) }
    }

    /** The global search closed with Back, then Back on the chats tab: the app closes and leaves the tab as it is. */
    @Test
    fun backOnTheChatsTabClosesTheAppAndLeavesTheTabAsItIs() {
        api.newChat(token, "General")
        val app = LaunchedApp(api, token).also { this.app = it }
        // The first menu action, which the next wait expects to bring up the global search.
        app.tap(com.belbero.pachca.R.id.menu_action1)
        app.waitFor { app.top is Dc.SearchScreen }
        app.back()
        app.waitFor { app.top is MainScreen && "General" in app.texts() }
        app.back()
        // After the second Back the activity is finishing, yet the chats screen is still among the
        // screens and still shows General.
        app.waitFor { app.activity.isFinishing && app.screens().any { it is ChatsScreen } && "General" in app.texts() }
    }

    /** Chat info → Add → Ann and Bob → continue: they show in the open members list. */
    @Test
    fun membersAddedFromTheChatInfoShowInItsList() {
        val ann = person(api.newColleague(token, "ann@example.test"), "Ann")
        val bob = person(api.newColleague(token, "bob@example.test"), "Bob")
        // General starts with Olga alone; Ann and Bob are colleagues who are not yet members.
        val chat = api.newChat(token, "General")
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        app.waitFor { app.top is ChatScreen && "General" in app.texts() }
        app.tap("General")
        app.waitFor { app.top is DiscussionDetailsScreen && "Olga" in app.texts() }

        // Opens the people picker, where Ann and Bob are tapped in turn.
        app.tap(R.id.fab)
        app.tap("Ann")
        app.tap("Bob")
        // The continue button at the bottom, shown once someone is picked.
        app.tapWhere { it.config.getOrNull(SemanticsProperties.Text) == null && it.boundsInWindow.top > app.activity.window.decorView.height / 2 }
        // The server's member set is checked before the screen, so the list check runs only once
        // the membership is stored.
        app.waitFor { api.server.withState { state -> state.chats.getValue(chat.id).members.keys.containsAll(listOf(ann.id, bob.id)) } }
        app.waitFor { app.top is DiscussionDetailsScreen && app.texts().containsAll(listOf("Olga", "Ann", "Bob")) }
    }
}
