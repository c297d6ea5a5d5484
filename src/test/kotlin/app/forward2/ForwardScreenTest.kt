package app.forward2

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.R
import app.di4.StubApi
import app.message.MessageId
import app.navigation.BaseScreen
import app.navigation.DeeplinkRegistry
import app.navigation.NavigationActivity
import co.quateto.messenger.ChatScreen
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import deeplink.PlainChatDeeplink
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import androidx.compose.ui.text.AnnotatedString
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.BlankScreen
import testing.ScreenHost

/**
 * The forward screen as a message's forward deeplink opens it (the "forward" navigator that
 * app.forward.chatModule registers): it lists the chats to forward to from the stubs/ server, a
 * tapped chat is selected, the send button of the panel that then comes in forwards the message
 * there, and the chat opens (the chat screen's navigator, for the PlainChatDeeplink it ends in).
 */
@RunWith(RobolectricTestRunner::class)
class ForwardScreenTest {

    private val api = StubApi()
    private var activity: ActivityController<ScreenHost>? = null
    private var koin: org.koin.core.Koin? = null
    private var chatScope: String? = null

    /** The app's activity base (the chat screen needs its theme and emoji popup) over a blank screen. */
    @After
    fun stop() {
        activity?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        chatScope?.let { koin?.getScopeOrNull(it)?.close() }
        api.scope.cancel()
        api.stop()
    }

    private fun composeRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { composeRoot(view.getChildAt(it)) }
        else -> null
    }

    private fun nodes(container: View): List<SemanticsNode> =
        composeRoot(container)?.semanticsOwner?.getAllSemanticsNodes(mergingEnabled = true).orEmpty()

    private fun SemanticsNode.shows(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }

    /**
     * Idles the main looper until [condition] holds, for at most about a minute. Robolectric does
     * not draw the window, and Compose lays out what changed inside its view (the panel growing as its
     * AnimatedContent runs) when the view is drawn: it is laid out here instead.
     */
    private fun idleUntil(container: View, condition: () -> Boolean): Boolean {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            composeRoot(container)?.measureAndLayoutForTest()
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun pickingAChatAndSendingForwardsTheMessageThereAndOpensIt() {
        val token = api.newWorkspaceOwner("hal@example.test")
        val koin = api.koin(token).also { this.koin = it }
        val source = api.newChat(token, "Ops")
        val target = api.newChat(token, "Design")
        val original = api.newMessage(token, source.id, "deploy at noon")
        val messageId = Regex("\"id\":(\\d+)").find(original)!!.groupValues[1].toLong()

        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }
        val host = controller.get()
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val container = host.getContentView()
        val router: Router = Conductor.attachRouter(host, container, null)

        val deeplink = MessageId(messageId)
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        assertTrue(router.backstack.last().controller is ForwardScreen)

        // The chats to pick from, as the server's forward search lists them.
        fun design() = nodes(container).firstOrNull { it.shows("Design") && it.config.contains(SemanticsActions.OnClick) }
        assertTrue(idleUntil(container) { design() != null })
        // A query that finds nothing, then one that finds Design: the list shows again.
        fun search(query: String) = nodes(container).first { it.config.contains(SemanticsActions.SetText) }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(query))
        search("zzz")
        assertTrue(idleUntil(container) { design() == null })
        search("Des")
        assertTrue(idleUntil(container) { design() != null })
        design()!!.config[SemanticsActions.OnClick].action!!.invoke()

        // With a chat picked, the bottom panel comes in: its send button is the lower of its two
        // icon buttons (settings, send), buttons without text below the app bar.
        fun send() = nodes(container).filter {
            it.config.getOrNull(SemanticsProperties.Role) == Role.Button && !it.config.contains(SemanticsProperties.Text) &&
                it.config.contains(SemanticsActions.OnClick) && it.boundsInRoot.top > 100f && it.boundsInRoot.height > 0f
        }.takeIf { it.size == 2 }?.maxBy { it.boundsInRoot.bottom }
        assertTrue(idleUntil(container) { send() != null })
        send()!!.config[SemanticsActions.OnClick].action!!.invoke()

        // The message is forwarded to the picked chat on the server, and that chat opens.
        fun forwarded() = api.server.withState { state ->
            state.messages.values.any { it.chatId == target.id && it.text == "deploy at noon" && it.forwarding != null }
        }
        assertTrue(idleUntil(container) { forwarded() && router.backstack.last().controller is ChatScreen })
        val chat = (router.backstack.last().controller as ChatScreen).deeplink as PlainChatDeeplink
        chatScope = "chat:components:${chat.scopeUuid}"
        assertEquals(target.id, chat.chatId)
        assertTrue(router.backstack.none { it.controller is ForwardScreen })
    }
}
