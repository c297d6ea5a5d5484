package app.share

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import app.navigation.BaseScreen
import app.navigation.DeeplinkRegistry
import app.navigation.NavigationActivity
import app.navigation.getTopController
import co.quateto.messenger.ChatScreen
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import deeplink.PlainChatDeeplink
import intent.IntentParcel
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.LaunchedApp
import testing.ScreenHost

/**
 * Text shared from another app (the SEND intent MainActivity turns into an IntentParcel): the share
 * navigator opens the share screen, its chat picker lists the user's chats from the stub server, a
 * chat is picked and sent to, and the chat is opened with the text (the chat screen's navigator,
 * ChatModule's, for the PlainChatDeeplink the share ends in).
 */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {

    private val api = StubApi()
    private var activity: ActivityController<ScreenHost>? = null
    private var koin: org.koin.core.Koin? = null
    private var chatScope: String? = null
    private var app: LaunchedApp? = null

    /** The app's activity base (the chat screen needs its theme and emoji popup) over a blank screen. */
    @After
    fun stop() {
        app?.close()
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        chatScope?.let { koin?.getScopeOrNull(it)?.close() }
        api.scope.cancel()
        api.stop()
    }

    /** The screen the share is opened over. */
    class BlankScreen : BaseScreen() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    private fun rowNamed(list: RecyclerView, name: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
            row.findViewById<TextView>(R.id.selectable_chat_name)?.text?.toString() == name
        }

    @Test
    fun sharedTextGoesToThePickedChat() {
        val token = api.newWorkspaceOwner("sam@example.test")
        val koin = api.koin(token).also { this.koin = it }
        api.newChat(token, "Ops")
        val design = api.newChat(token, "Design")
        val registry = koin.get<DeeplinkRegistry>()

        val host = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }.get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val container = host.getContentView()
        val router = Conductor.attachRouter(host, container, null)
        router.setRoot(RouterTransaction.with(BlankScreen()))

        val shared = IntentParcel(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes attached"))
        registry.findNavigator(shared)!!.navigate(router, shared, false)
        assertTrue(router.getTopController() is ShareScreen)

        // The picker's first page comes from the server: wait for the chat's row (half a minute at most).
        repeat(60) {
            val list = container.findViewById<RecyclerView>(R.id.select_list)
            if (list == null || rowNamed(list, "Design") == null) idle()
        }
        val send = container.requireViewById<View>(R.id.share_send)
        assertEquals(View.GONE, send.visibility)
        rowNamed(container.requireViewById(R.id.select_list), "Design")!!.performClick()
        repeat(10) { if (send.visibility != View.VISIBLE) idle() }
        assertEquals(View.VISIBLE, send.visibility)

        send.performClick()
        repeat(60) { if (router.getTopController() !is ChatScreen) idle() }
        val opened = (router.getTopController() as ChatScreen).deeplink as PlainChatDeeplink
        chatScope = "chat:components:${opened.scopeUuid}"
        assertEquals(design.id, opened.chatId)
        assertEquals("minutes attached", opened.sharedText)
        assertEquals(listOf(BlankScreen::class, ChatScreen::class), router.backstack.map { it.controller::class })
    }

    /** A text shared into the launched app: the Send-to rows show their chats' last messages; no "Done" beside "Send", before or after a pick. */
    @Test
    fun theSendToListShowsEachChatsLastMessageAndNoDone() {
        val token = api.newWorkspaceOwner("sam@example.test").also { api.put(it, "profile", """{"user":{"name":"Sam"}}""") }
        val bob = api.newColleague(token, "bob@example.test")
        api.newMessage(bob, api.newChat(token, "Design", listOf(bob.id)).id, "mockups are up" + ", and the notes follow".repeat(9))
        val app = LaunchedApp(api, token).also { this.app = it }
        app.waitFor("the chat list") { "Design" in app.texts() }

        // As the system: another app shares a text into this one.
        app.controller.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "minutes attached"))
        app.waitFor("the Send-to list alone") { app.texts().let { "Send to" in it && "Design" in it && "Chats" !in it } }
        assertFalse("Done" in app.texts())
        fun lastMessage() = app.shown().filterIsInstance<TextView>().firstOrNull { "mockups are up" in it.text }
        app.waitFor("Design's last message laid out on its row") { lastMessage()!!.run { width > 0 && !isLayoutRequested } }
        // Its 200 characters on one line, as the Forward list shows them.
        assertEquals(1, lastMessage()!!.lineCount)
        app.tap("Design")
        app.waitFor("Send") { "Send" in app.texts() }
        assertFalse("Done" in app.texts())
    }
}
