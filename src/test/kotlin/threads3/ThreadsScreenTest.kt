/*
 * Prepares a chat and a thread with one comment on the stub server. It then hosts the threads
 * screen in a bare ComponentActivity through a Conductor router, opened the way the /threads link
 * is: the deeplink registry's parser turns the URI into a deeplink, and its navigator pushes the
 * screen. After idling the main looper it reads the list adapter's items and checks both messages,
 * the single add-comment item and the view model's list state.
 */
package threads3

import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.navigation.DeeplinkRegistry
import app.navigation.getTopController
import app.thread.ThreadRepository
import co.quateto.messenger.item.message.user.MessageTextItem
import com.bluelinelabs.conductor.Conductor
import com.belbero.model.chat.ChatParameters
import app.repository.MessageRepository
import com.belbero.threads.item.ThreadAddCommentItem
import com.mikepenz.fastadapter.FastAdapter
import datapoint.Result
import java.time.Duration
import kotlinx.coroutines.runBlocking
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import threads.R
import ui.list.ListState

/**
 * The threads tab (what MainScreen opens as ThreadsScreen): a thread made on the server shows with
 * its root message, its comment and the add-comment button.
 */
@RunWith(RobolectricTestRunner::class)
class ThreadsScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Ten rounds, each advancing the main looper's clock by 500 ms to run due tasks, then sleeping
     * 100 ms of real time so work on other threads can post back. That gives about 5 s of looper
     * time and 1 s of real time.
     */
    private fun idle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    @Test
    fun threadsTabShowsTheServersThreads() {
        val token = api.newWorkspaceOwner("tina@example.test")
        val koin = api.koin(token)
        val chat = api.newChat(token, "Design")
        api.newMessage(token, chat.id, "Which colour for the logo?")
        // Calls the repository directly under runBlocking, on the test thread.
        val root = runBlocking {
            koin.get<MessageRepository>().messageFetcher.messages(ChatParameters.PlainChat(chat.id)).dataOrNull()!!.first { it.text == "Which colour for the logo?" }
        }
        val thread = runBlocking { (koin.get<ThreadRepository>().createThread(root.id) as Result.Success).value }
        api.newMessage(token, thread.chatId, "Blue, like the site")

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Guarded by isInstalled so the install runs once per process, with no watchers.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // Material components need a MaterialComponents theme to inflate, and the plain activity
        // has none of its own.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        // A null saved state gives a router with an empty back stack.
        val router = Conductor.attachRouter(activity, container, null)
        // Opened as the threads link (…/threads) is: the navigator that threadsModule registers.
        val registry = koin.get<DeeplinkRegistry>()
        val uri = Uri.parse("http://127.0.0.1:8080/threads")
        // Either !! throws if the registry has no parser for this URI or no navigator for its
        // deeplink.
        val deeplink = registry.findParser(uri)!!.parseDeeplink(uri)!!
        registry.findNavigator(deeplink)!!.navigate(router, deeplink, false)
        val screen = router.getTopController() as ThreadsScreen
        idle()

        val list = container.requireViewById<RecyclerView>(R.id.list)
        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as FastAdapter<*>).let { adapter -> (0 until adapter.itemCount).map { adapter.getItem(it) } }
        val texts = items.filterIsInstance<MessageTextItem>().map { it.task.message.text }
        assertTrue(texts.toString(), texts.containsAll(listOf("Which colour for the logo?", "Blue, like the site")))
        // Exactly one add-comment item must belong to this thread's id.
        assertEquals(1, items.filterIsInstance<ThreadAddCommentItem>().count { it.threadId == thread.id })
        // Kotlin's by lazy keeps the delegate in the field viewModel$delegate. Reading its value
        // returns the screen's view model, or creates it if it was never used.
        val viewModel = (screen.javaClass.getDeclaredField("viewModel\$delegate").apply { isAccessible = true }.get(screen) as Lazy<*>).value as ThreadsViewModel
        // LIST means the lookup finished loading with items to show.
        assertEquals(ListState.LIST, viewModel.messageLookup.listStateFlow.value)
    }
}
