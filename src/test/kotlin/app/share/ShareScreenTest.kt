package app.share

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.deeplink.Deeplink
import app.di4.StubApi
import app.navigation.DeeplinkNavigator
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import deeplink.PlainChatDeeplink
import intent.IntentParcel
import java.time.Duration
import kotlin.reflect.KClass
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Text shared from another app (the SEND intent MainActivity turns into an IntentParcel): the share
 * navigator opens the share screen, its chat picker lists the user's chats from the stub server, a
 * chat is picked and sent to, and the chat is opened with the text.
 */
@RunWith(RobolectricTestRunner::class)
class ShareScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The screen the share is opened over. */
    class BlankScreen : Controller() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: Bundle?): View =
            FrameLayout(container.context)
    }

    /** Stands for the chat screen's navigator (not in the build yet): keeps the chat link it is given. */
    private class ChatLinks : DeeplinkNavigator {
        val opened = mutableListOf<PlainChatDeeplink>()
        override fun getDeeplinks(): Array<KClass<out Deeplink>> = arrayOf(PlainChatDeeplink::class)
        override fun navigate(router: Router, deeplink: Deeplink, animate: Boolean) {
            opened += deeplink as PlainChatDeeplink
        }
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
        val koin = api.koin(token)
        api.newChat(token, "Ops")
        val design = api.newChat(token, "Design")
        val registry = koin.get<DeeplinkRegistry>()
        val chatLinks = ChatLinks()
        registry.registerNavigator(chatLinks.getDeeplinks(), chatLinks)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(app.R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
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
        repeat(60) { if (chatLinks.opened.isEmpty()) idle() }
        val opened = chatLinks.opened.single()
        assertEquals(design.id, opened.chatId)
        assertEquals("minutes attached", opened.sharedText)
        assertTrue(router.getTopController() is BlankScreen)
    }
}
