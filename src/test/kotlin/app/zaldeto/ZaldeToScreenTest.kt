package app.zaldeto

import android.view.View
import app.R
import app.di4.StubApi
import chat.discussion.DiscussionDetailsScreen
import com.belbero.model.user.User
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.UserRecord
import testing.LaunchedApp

/**
 * Adding a bot to a chat from its details from the launcher: the Bots tab's add opens the bot picker (ZaldeToScreen),
 * which lists the workspace's bots from the stub server; one is picked and confirmed, the chat has it and the tab lists
 * it; its row's actions remove it from the chat and the tab.
 */
@RunWith(RobolectricTestRunner::class)
class ZaldeToScreenTest {

    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun aBotPickedFromTheDetailsIsAddedToTheChat() {
        val token = api.newWorkspaceOwner("kim@example.test").also { api.put(it, "profile", """{"user":{"name":"Kim"}}""") }
        val chat = api.newChat(token, "Releases")
        // A bot of Kim's workspace (the server's integrations make them; none is in the chat yet).
        val bot = api.server.withState { state ->
            val companyId = state.users.getValue(token.id).user.companyId
            val id = state.nextId()
            UserRecord(User(id = id, displayName = "Deploy bot", botSource = "Deploy", companyId = companyId), -1, "bot$id")
                .also { state.users[id] = it }.user
        }
        val app = LaunchedApp(api, token).also { this.app = it }
        app.tap("Releases")
        app.waitFor("the chat") { app.top is co.quateto.messenger.ChatScreen }
        app.tap("Releases")  // the chat's title opens its info
        app.waitFor("the chat's info") { app.top is DiscussionDetailsScreen }
        app.tap("Bots")
        app.waitFor("an empty Bots tab") { "No bots in this chat" in app.texts() }
        app.tap(app.top!!.view!!.findViewById<View>(R.id.fab)!!)
        app.waitFor("the picker") { app.top is ZaldeToScreen }
        app.tap("Deploy")
        app.tap("Done")

        fun chatBots() = api.server.withState { state -> state.chats.getValue(chat.id).bots.toList() }
        app.waitFor("the chat's bot on the server") { chatBots().isNotEmpty() }
        assertEquals(listOf(bot.id), chatBots())
        app.waitFor("the details") { app.top is DiscussionDetailsScreen }
        app.waitFor("the bot in the Bots tab") { "Deploy bot" in app.texts() }

        app.tap(R.id.chat_item_actions)  // the bot row's "Actions"
        app.tap("Remove from chat")
        app.waitFor("the bot gone from the tab") { "Deploy bot" !in app.texts() }
        assertEquals(emptyList<Long>(), chatBots())
    }
}
