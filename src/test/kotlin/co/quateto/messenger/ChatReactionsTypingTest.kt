package co.quateto.messenger

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.emoji.picker.EmojiScreen
import app.navigation.BaseScreen
import app.reaction.view.ReactionView
import com.belbero.emoji.ui.EmojiContentView
import com.mikepenz.fastadapter.FastAdapter
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.LaunchedApp

/** A colleague's message in a chat opened from its link: reactions set and taken back, the colleague's typing. */
@RunWith(RobolectricTestRunner::class)
class ChatReactionsTypingTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    private var bobsSocket: Socket? = null

    @After
    fun stop() {
        bobsSocket?.close()
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    private val ann = api.newWorkspaceOwner("ann@example.test").also { api.put(it, "profile", """{"user":{"name":"Ann"}}""") }
    private val bob = api.newColleague(ann, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob","last_name":"Stone"}}""") }
    private val chat = api.newChat(ann, "General", listOf(bob.id))

    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    private fun open(): LaunchedApp = LaunchedApp(api, ann, "http://127.0.0.1:8080/chats/${chat.id}").also { app = it }

    @Test
    fun aReactionIsSetFromTheQuickRowAndThePickerAndTakenBackFromItsChip() {
        val messageId = JSONObject(api.newMessage(bob, chat.id, "release is out")).getLong("id")
        val app = open()
        fun codes() = api.server.withState { state -> state.messages.getValue(messageId).reactions.map { it.code } }
        fun names() = api.server.withState { state -> state.messages.getValue(messageId).reactions.map { it.name } }
        // The reactions of the message's row: the app shows a new one at once under the quick row's emoji name, then the
        // server's copy (its reaction.create reloads the message). A chip tapped before that names an emoji the row no longer holds.
        fun rowNames() = (app.top!!.view!!.requireViewById<RecyclerView>(R.id.recycler).adapter as FastAdapter<*>).let { adapter ->
            (0 until adapter.itemCount).firstNotNullOf { (adapter.getItem(it) as? FlaggedTask)?.task?.takeIf { task -> task.message.id == messageId } }
        }.message.reactions.map { it.name }
        fun chips() = app.top!!.view?.let { views(it) }.orEmpty().filterIsInstance<ReactionView>().filter { it.isShown }.toList()
        fun tapMessage() {
            app.waitFor { (app.top as? BaseScreen)?.pushed == false }
            val list = app.top!!.view!!.requireViewById<RecyclerView>(R.id.recycler)
            val adapter = list.adapter as FastAdapter<*>
            app.tap((0 until list.childCount).map { list.getChildAt(it) }
                .first { (adapter.getItem(list.getChildAdapterPosition(it)) as? FlaggedTask)?.task?.message?.text == "release is out" })
        }
        app.waitFor { app.top is ChatScreen && "release is out" in app.texts() }

        tapMessage()
        app.waitFor { "\uD83D\uDC4D" in app.texts() }
        app.tap("\uD83D\uDC4D")
        app.waitFor { codes() == listOf("\uD83D\uDC4D") && rowNames() == names() && chips().singleOrNull()?.isSelected == true }
        shadowOf(Looper.getMainLooper()).idle()  // the chip rebound to the server's copy

        app.tap(chips().single())
        // Its row's data too: while the list lays out the server's copy, the row's chip is not shown for a moment.
        app.waitFor { codes().isEmpty() && rowNames().isEmpty() && chips().isEmpty() }

        tapMessage()
        app.waitFor { "+" in app.texts() }
        app.tap("+")
        app.waitFor { app.top is EmojiScreen && views(app.top!!.view!!).any { it is EmojiContentView && it.isShown } }
        app.tap(views(app.top!!.view!!).first { it is EmojiContentView && it.isShown })
        app.waitFor { app.top is ChatScreen && codes().size == 1 && chips().singleOrNull()?.isSelected == true }
    }

    /** 👍 from the message's quick row, then 👍 there again: taken back, on the server and in the row. */
    @Test
    fun aQuickReactionTappedAgainIsTakenBack() {
        val messageId = JSONObject(api.newMessage(bob, chat.id, "release is out")).getLong("id")
        val app = open()
        fun codes() = api.server.withState { state -> state.messages.getValue(messageId).reactions.map { it.code } }
        fun chips() = app.top!!.view?.let { views(it) }.orEmpty().filterIsInstance<ReactionView>().filter { it.isShown }.toList()
        fun reactWithThumbsUp() {
            app.waitFor { (app.top as? BaseScreen)?.pushed == false }
            val list = app.top!!.view!!.requireViewById<RecyclerView>(R.id.recycler)
            val adapter = list.adapter as FastAdapter<*>
            app.tap((0 until list.childCount).map { list.getChildAt(it) }
                .first { (adapter.getItem(list.getChildAdapterPosition(it)) as? FlaggedTask)?.task?.message?.text == "release is out" })
            app.waitFor { app.enabled("\uD83D\uDC4D") }  // the sheet's row (the chip shows the emoji too)
            app.tap("\uD83D\uDC4D")
        }
        app.waitFor { app.top is ChatScreen && "release is out" in app.texts() }

        reactWithThumbsUp()
        app.waitFor { codes() == listOf("\uD83D\uDC4D") && chips().singleOrNull()?.isSelected == true }
        reactWithThumbsUp()
        app.waitFor { codes().isEmpty() && chips().isEmpty() }
    }

    @Test
    fun aColleagueTypingIsShownInTheToolbar() {
        val app = open()
        app.waitFor { app.top is ChatScreen && "General" in app.texts() }
        // Bob's device: his own socket.io client, which reports his typing in the chat as he types.
        val socket = IO.socket(api.server.baseUrl, IO.Options().apply { path = "/socket.io/"; query = "token=${bob.jwt}"; transports = arrayOf("websocket") })
            .also { bobsSocket = it }.connect()
        val typing = JSONObject().put("chat_id", chat.id).put("user", bob.id).put("user_name", "Bob Stone")
        app.waitFor { socket.emit("typing", typing); app.texts().any { "Bob Stone" in it } }
    }
}
