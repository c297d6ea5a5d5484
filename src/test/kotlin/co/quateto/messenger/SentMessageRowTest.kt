/*
 * Drives the chat screen of a launched app against a stub server. Olga sends "hi" through the
 * composer, Bob posts "hello" on the server, and Olga then sends "again". Each send must end up as
 * a MessageUserHeaderItem whose message has a positive id, which marks it as the server's row; the
 * first send must also bring a date row. The sender service is built before the waits and
 * destroyed in finally, while stop() closes the app and shuts the stub down after each test.
 */
package co.quateto.messenger

import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.navigation.BaseScreen
import co.quateto.messenger.item.message.MessageDateItem
import co.quateto.messenger.item.message.user.MessageUserHeaderItem
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import com.mikepenz.fastadapter.FastAdapter
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** A sent message becomes its author's row from the server: in an empty chat, and after a colleague's message. */
@RunWith(RobolectricTestRunner::class)
class SentMessageRowTest {
    private val api = StubApi()
    /**
     * Nullable so that stop() closes the app only if the test got far enough to launch it.
     */
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun aSentMessageStandsAsItsAuthorsRow() {
        val token = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        val bob = api.newColleague(token, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob"}}""") }
        val chat = api.newChat(token, "General", listOf(bob.id))
        val app = LaunchedApp(api, token, "http://127.0.0.1:8080/chats/${chat.id}").also { this.app = it }
        // The sender service is created directly, since Robolectric starts no services on its own;
        // onDestroy in finally ends it even when a wait fails.
        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            // Waits until ChatScreen is on top and its pushed flag is false before any of its
            // views are read.
            app.waitFor { app.top is ChatScreen && !(app.top as BaseScreen).pushed }
            val screen = app.top as ChatScreen
            // The composer is used only after the view model's sendEvents has completed.
            app.waitFor { screen.viewModel.sendEvents.isCompleted }
            val adapter = screen.view!!.requireViewById<RecyclerView>(R.id.recycler).adapter as FastAdapter<*>
            // Rebuilds the list of adapter items on each call, so every wait sees the current
            // rows.
            fun items() = (0 until adapter.itemCount).map { adapter.getItem(it) }
            // The message's author header, from the server's row (a pending row has id -1).
            fun headed(text: String) = items().any { it is MessageUserHeaderItem && (it as FlaggedTask).task.message.let { m -> m.text == text && m.id > 0 } }
            val input = screen.view!!.requireViewById<RichMessageInput>(R.id.rich_message_input)
            fun send(text: String) {
                app.tap(input.editText)
                app.type(text)
                app.tap(R.id.composer_send)
            }
            send("hi")
            // The first message in an empty chat must also bring a date row.
            app.waitFor { headed("hi") && items().any { it is MessageDateItem } }
            // Bob's message is created on the server, not through the UI; the wait ends once its
            // text shows on the screen.
            api.newMessage(bob, chat.id, "hello")
            app.waitFor { "hello" in app.texts() }
            send("again")
            // After a colleague's message, Olga's next message must again carry its own header
            // row.
            app.waitFor { headed("again") }
        } finally {
            service.onDestroy()
        }
    }
}
