package co.quateto.messenger

import android.app.Service
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.discussions.chats.ChatsScreen
import app.main.MainScreen
import co.quateto.discussions.item.ChatItem
import com.belbero.messenger.input.RichMessageInput
import com.belbero.messenger.sender.background.SenderService
import com.belbero.pachca.MainActivity
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.FastAdapter
import deeplink.PlainChatDeeplink
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import testing.createManifestProviders

/**
 * From the launcher with a stored session: the chat tapped in the chats tab shows its message from
 * the stub server, and a message typed into its composer and sent goes out through the outbox's
 * service, which the app asked for as it came to the front (SenderLifecycleObserver).
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val stub = StubApi()
    private var activity: ActivityController<MainActivity>? = null
    private var service: Service? = null
    private var scopeId: String? = null
    private var koin: org.koin.core.Koin? = null

    @After
    fun tearDown() {
        service?.onDestroy()
        activity?.pause()?.stop()?.destroy()
        scopeId?.let { koin?.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper until [condition] holds, for at most a minute. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        return condition()
    }

    @Test
    fun aChatOpenedFromTheChatsTabShowsItsMessageAndSendsOne() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        stub.put(token, "profile", """{"user":{"name":"Ann"}}""")  // a user without a name is sent to set it up first
        val chat = stub.newChat(token, "General")
        stub.newMessage(token, chat.id, "hello")
        val koin = stub.koin(token).also { this.koin = it }

        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        ShadowChoreographer.setPaused(true)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).also { activity = it }.setup().get()
        val router = main.javaClass.superclass.getDeclaredMethod("getRouter").let { it.isAccessible = true; it.invoke(main) as Router }

        // The chats tab: the chat's row (scrolled to, below the tab's folders and buttons), tapped.
        fun chats() = (router.backstack.lastOrNull()?.controller as? MainScreen)?.childRouters
            ?.flatMap { it.backstack }?.map { it.controller }?.filterIsInstance<ChatsScreen>()?.firstOrNull()?.view
            ?.findViewById<RecyclerView>(R.id.recycler)
        fun row() = chats()?.let { list ->
            val adapter = list.adapter as? FastAdapter<*> ?: return@let null
            (0 until adapter.itemCount).firstOrNull { (adapter.getItem(it) as? ChatItem)?.task?.chatId == chat.id }
                ?.let { list.findViewHolderForAdapterPosition(it)?.itemView ?: null.also { _ -> list.scrollToPosition(it) } }
        }
        repeat(300) {
            if (router.backstack.any { it.controller is MainScreen }) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        // Past the splash, frames come on their own again (the screen changes' animations run on them).
        ShadowChoreographer.setPaused(false)
        assertTrue(router.backstack.map { it.controller }.toString(), waitFor { row() != null })
        row()!!.performClick()
        assertTrue(router.backstack.map { it.controller }.toString(), waitFor { router.backstack.last().controller is ChatScreen })
        val screen = router.backstack.last().controller as ChatScreen
        scopeId = "chat:components:${screen.args.getParcelable("deeplink", PlainChatDeeplink::class.java)!!.scopeUuid}"
        val root = screen.view!!

        val list = root.requireViewById<RecyclerView>(R.id.recycler)
        fun texts(): List<String?> {
            val adapter = list.adapter as FastAdapter<*>
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }.distinct()
        }
        assertTrue(texts().toString(), waitFor { "hello" in texts() })

        waitFor { screen.viewModel.sendEvents.isCompleted }
        val input = root.requireViewById<RichMessageInput>(R.id.rich_message_input)
        input.editText.setText("hi there")
        idle()
        input.requireViewById<View>(R.id.composer_send).performClick()

        // The app asked for the outbox's service when it came to the front; the system starts it.
        val asked = shadowOf(app).nextStartedService
        assertEquals(SenderService::class.java.name, asked?.component?.className)
        service = Robolectric.buildService(SenderService::class.java, asked).create().startCommand(0, 1).get()

        fun onServer() = stub.server.withState { state -> state.messages.values.any { it.chatId == chat.id && it.text == "hi there" } }
        assertTrue(waitFor { onServer() })
    }
}
