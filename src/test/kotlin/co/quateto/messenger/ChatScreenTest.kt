package co.quateto.messenger

import android.app.Service
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.navigation.BaseScreen
import app.navigation.DeeplinkRegistry
import app.navigation.NavigationActivity
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.FastAdapter
import deeplink.PlainChatDeeplink
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.BlankScreen
import testing.ScreenHost

/**
 * A chat opened through its link (ChatModule's navigator for PlainChatDeeplink) shows the chat's
 * message from the stub server, and a message typed into the screen's input and sent with its send
 * button reaches the server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val stub = StubApi()
    private var activity: ActivityController<ScreenHost>? = null
    private var service: Service? = null
    private var scopeId: String? = null
    private var koin: org.koin.core.Koin? = null

    /** The app's activity base (its router and the emoji popup the chat screen uses) over a blank screen. */
    @After
    fun tearDown() {
        service?.onDestroy()
        activity?.pause()?.stop()?.destroy()
        scopeId?.let { koin?.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper until [condition] holds, for at most about a minute. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        repeat(1200) {
            if (condition()) return true
            idle()
            Thread.sleep(5)
        }
        return condition()
    }

    @Test
    fun aChatOpenedFromItsLinkShowsItsMessageAndSendsOne() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        stub.newMessage(token, chat.id, "hello")
        val koin = stub.koin(token).also { this.koin = it }

        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }
        val host = controller.get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val router: Router = Conductor.attachRouter(host, host.getContentView(), null)

        val deeplink = PlainChatDeeplink(chat.id)
        scopeId = "chat:components:${deeplink.scopeUuid}"
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        idle()
        val screen = router.backstack.last().controller as ChatScreen
        val root = screen.view!!

        val list = root.requireViewById<RecyclerView>(R.id.recycler)
        fun texts(): List<String?> {
            val adapter = list.adapter as FastAdapter<*>
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }.distinct()
        }
        assertTrue(texts().toString(), waitFor { "hello" in texts() })

        // The outbox's service (started by the app when it goes to the background; here by the test).
        service = Robolectric.buildService(SenderService::class.java).create().get()
        waitFor { screen.viewModel.sendEvents.isCompleted }
        val input = root.requireViewById<RichMessageInput>(R.id.rich_message_input)
        input.editText.setText("hi there")
        idle()
        input.requireViewById<View>(R.id.composer_send).performClick()

        fun onServer() = stub.server.withState { state -> state.messages.values.any { it.chatId == chat.id && it.text == "hi there" } }
        assertTrue(waitFor { onServer() })
    }
}
