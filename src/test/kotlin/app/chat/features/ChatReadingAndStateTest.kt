/*
 * Robolectric tests that launch the app as Olga against a StubApi server, with Bob as her
 * colleague, and check what an open chat does. Each test first calls people(), then seeds chats
 * and messages through the api, starts a LaunchedApp and keeps it in the app field so stop() can
 * close it. The tests then poll the UI and the server's state with waitFor. Helpers read the chats
 * tab's counters, the laid-out message rows and the Compose toolbar's texts.
 */
package app.chat.features

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.discussions.chats.ChatsScreen
import app.main.MainScreen
import co.quateto.discussions.item.ChatItem
import co.quateto.messenger.ChatScreen
import com.belbero.model.bootstrap.IdToken
import com.mikepenz.fastadapter.FastAdapter
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.LaunchedApp

/**
 * An open chat as a user has it from the launcher: it reads what it shows, its "new messages"
 * button, a direct chat's toolbar following the colleague's online state, and the toolbar's "Connecting…".
 */
@RunWith(RobolectricTestRunner::class)
class ChatReadingAndStateTest {
    /**
     * Backs both the app and the server-side checks, and is shared by every step of a test; stop()
     * cancels its scope and stops it after the clients close.
     */
    private val api = StubApi()
    /**
     * Set as soon as a test launches the app, so stop() closes it even when a wait fails.
     */
    private var app: LaunchedApp? = null
    /**
     * Only the online-state test opens this socket; elsewhere it stays null and the safe call
     * skips it.
     */
    private var bobsSocket: Socket? = null

    /**
     * Closes Bob's socket and the app before cancelling the api's scope and stopping the server
     * they are connected to.
     */
    @After
    fun stop() {
        bobsSocket?.close()
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    /**
     * Set only by people(), so a test that reads these before calling it throws.
     */
    private lateinit var olga: IdToken
    private lateinit var bob: IdToken

    /**
     * The profile names are what the chats tab shows, so the direct chat can be opened by tapping
     * "Bob".
     */
    private fun people() {
        olga = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        bob = api.newColleague(olga, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob"}}""") }
    }

    /**
     * Searches every child router's backstack under MainScreen for the chats tab. It yields null
     * while another screen is on top or the tab has no view yet, so waitFor conditions can test it
     * without throwing.
     */
    private fun LaunchedApp.list() = (top as? MainScreen)?.childRouters?.flatMap { it.backstack }?.map { it.controller }
        ?.filterIsInstance<ChatsScreen>()?.firstOrNull()?.view?.findViewById<RecyclerView>(R.id.recycler)

    /** The count on [chatId]'s row in the chats tab, null when it shows none. */
    private fun LaunchedApp.counter(chatId: Long): String? {
        // Throws when the chats tab is not shown, which is why the first test checks that
        // MainScreen is on top before it calls this.
        val list = list()!!
        val adapter = list.adapter as FastAdapter<*>
        // indexOfFirst gives -1 when no row matches, and then the view holder lookup below is null
        // and the !! throws.
        val position = (0 until adapter.itemCount).indexOfFirst { (adapter.getItem(it) as? ChatItem)?.task?.chatId == chatId }
        return list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(R.id.counter)!!
            .takeIf { it.visibility == View.VISIBLE }?.text?.toString()
    }

    /** Olga's unread messages in [chatId] as the server counts them. */
    private fun unreadOnServer(chatId: Long) = api.server.withState { it.counter(it.chats.getValue(chatId), olga.id).unreadMessageCount }

    /**
     * Throws ClassCastException whenever a screen other than a chat is on top.
     */
    private fun LaunchedApp.chat() = top as ChatScreen

    /** The row of the open chat's message with [text] when the list has laid it out. */
    private fun LaunchedApp.messageRow(text: String): View? {
        // Only attached child views are checked, so a message scrolled out of the viewport reads
        // as null, and the scrolling test relies on that.
        val list = chat().view!!.requireViewById<RecyclerView>(R.id.recycler)
        val adapter = list.adapter as FastAdapter<*>
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { (adapter.getItem(list.getChildAdapterPosition(it)) as? FlaggedTask)?.task?.message?.text == text }
    }

    /** The texts that the open chat's toolbar shows. */
    private fun LaunchedApp.toolbarTexts(): List<String> {
        // The toolbar's first child is a Compose host, and its merged semantics tree gives the
        // visible text of each node.
        val toolbar = chat().view!!.requireViewById<ViewGroup>(R.id.toolbar).getChildAt(0) as RootForTest
        return toolbar.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    }

    /** Opens the chat that the chats tab lists as [name] with a tap. */
    private fun LaunchedApp.open(name: String) {
        tap(name)
        waitFor("the chat $name open") { top is ChatScreen }
    }

    @Test
    fun openingAChatReadsIt() {
        people()
        val random = api.newChat(olga, "Random", listOf(bob.id)).id
        api.newMessage(bob, random, "first")
        api.newMessage(bob, random, "second")
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.waitFor("Random's row with 2") { app.counter(random) == "2" }

        app.open("Random")
        app.waitFor("the last message shown") { app.messageRow("second") != null }
        app.waitFor("Random read on the server") { unreadOnServer(random) == 0 }

        val chat = app.chat()
        // The wait below includes isDestroyed so the "third" message arrives only after the chat
        // screen can no longer read it.
        app.router.handleBack()
        app.waitFor("Random's row without a count, the chat closed") { chat.isDestroyed && app.top is MainScreen && app.counter(random) == null }
        api.newMessage(bob, random, "third")
        app.waitFor("Random's row with 1") { app.counter(random) == "1" }
    }

    /** A finger's drag down the message list from its middle: the list scrolls up to older messages. */
    private fun LaunchedApp.dragDown(list: View) {
        // With a list 800 pixels high, the finger goes down at 200 and moves 40 pixels per step to
        // 600. The UP event lands at 600 as well.
        val at = IntArray(2).also(list::getLocationInWindow)
        val x = at[0] + list.width / 2f
        val top = at[1] + list.height / 4f
        val down = SystemClock.uptimeMillis()
        // Every event carries the same down time and is recycled after dispatch through the root
        // view.
        fun send(action: Int, y: Float) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).run {
            source = InputDevice.SOURCE_TOUCHSCREEN
            list.rootView.dispatchTouchEvent(this)
            recycle()
        }
        send(MotionEvent.ACTION_DOWN, top)
        for (step in 1..10) {
            // Advancing the main looper 16 ms between moves gives the events spaced timestamps,
            // like frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            send(MotionEvent.ACTION_MOVE, top + step * list.height / 20f)
        }
        send(MotionEvent.ACTION_UP, top + list.height / 2f)
        idle()
    }

    /**
     * Walks the view tree and collects text only from shown TextViews, so a hidden button or
     * subtree contributes nothing.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theNewMessagesButtonCountsUnreadAndBringsTheNewestIn() {
        people()
        val general = api.newChat(olga, "General", listOf(bob.id)).id
        // Olga writes these herself, so the button is expected to count only Bob's three later
        // messages.
        repeat(40) { api.newMessage(olga, general, "note $it") }
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.waitFor("General listed") { app.list()?.let { list -> texts(list).contains("General") } == true }
        app.open("General")
        app.waitFor("the newest message shown") { app.messageRow("note 39") != null }

        val list = app.chat().view!!.requireViewById<RecyclerView>(R.id.recycler)
        app.dragDown(list)
        // Waiting for SCROLL_STATE_IDLE makes Bob's messages arrive after the fling has ended,
        // away from the bottom of the list.
        app.waitFor("the newest message scrolled away") { app.messageRow("note 39") == null && list.scrollState == RecyclerView.SCROLL_STATE_IDLE }
        repeat(3) { api.newMessage(bob, general, "news $it") }

        app.waitFor("the button with 3") {
            app.chat().view!!.requireViewById<View>(R.id.new_messages_button).isShown &&
                "3" in texts(app.chat().view!!.requireViewById<View>(R.id.new_messages_counter))
        }
        // The new messages must not come into view until the button is tapped.
        assertFalse(app.messageRow("news 2") != null)
        app.tap(R.id.new_messages_button)
        app.waitFor("the newest message in view, read") { app.messageRow("news 2") != null && unreadOnServer(general) == 0 }
        app.waitFor("the button gone") { !app.chat().view!!.requireViewById<View>(R.id.new_messages_button).isShown }
    }

    @Test
    fun aDirectChatsToolbarFollowsTheColleaguesOnlineState() {
        people()
        // Creates the personal chat with Bob that the chats tab then lists under his name.
        api.post(olga, "chats", """{"chat":{"personal":true,"user_id":${bob.id}}}""")
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.open("Bob")
        // Offline is shown by either phrase, depending on whether Bob has ever logged in, and
        // "online" must be absent.
        fun notOnline() = app.toolbarTexts().let { texts -> "online" !in texts && texts.any { it == "has not logged in yet" || it.startsWith("last seen") } }
        app.waitFor("Bob not online") { notOnline() }

        // Bob's phone: his socket.io client subscribes its device, as the app does, which makes him online.
        bobsSocket = IO.socket(api.server.baseUrl, IO.Options().apply { path = "/socket.io/"; query = "token=${bob.jwt}"; transports = arrayOf("websocket") })
            .connect().also { it.emit("device_subscription", "/device/${api.profile(bob).token}", "bobs-phone", Ack { }) }
        app.waitFor("Bob online") { "online" in app.toolbarTexts() }

        // Dropping Bob's only socket must take the toolbar back to an offline phrase.
        bobsSocket!!.close()
        app.waitFor("Bob not online again") { notOnline() }
    }

    @Test
    fun aLostSocketShowsConnecting() {
        people()
        val general = api.newChat(olga, "General", listOf(bob.id)).id
        api.newMessage(bob, general, "hello")
        val app = LaunchedApp(api, olga).also { this.app = it }
        app.open("General")
        // Seeing "2 members" shows that the toolbar's connected subtitle is present before the
        // server goes away.
        app.waitFor("the chat shown") { app.messageRow("hello") != null && "2 members" in app.toolbarTexts() }
        assertFalse("Connecting…" in app.toolbarTexts())

        // The network drops the server: the app's socket is lost.
        api.server.stop()
        // After the server stops, the app's socket drops and the toolbar must switch to
        // "Connecting…".
        app.waitFor("Connecting… in the chat's toolbar") { "Connecting…" in app.toolbarTexts() }
    }
}
