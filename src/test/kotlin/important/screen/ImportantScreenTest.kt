/*
 * Creates two messages in a stub-server chat, marks one important through MessageRepository, then
 * hosts ImportantScreen in a bare ComponentActivity under a Conductor router. The test reads every
 * item of the screen's RecyclerView adapter and expects exactly one header with the chat's name
 * and one text item with the marked message.
 */
package important.screen

import android.os.Looper
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import app.repository.MessageRepository
import co.quateto.messenger.item.message.user.MessageTextItem
import com.belbero.model.chat.ChatParameters
import com.belbero.ui.views.item.HeaderItem
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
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

/**
 * The important messages screen: a message marked important (through the app's repository, on the
 * stub server) is listed under its chat's name.
 */
@RunWith(RobolectricTestRunner::class)
class ImportantScreenTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /**
     * Advances the main looper in ten half-second steps, five seconds of looper time in all,
     * sleeping between steps so that work off the main thread can post its results.
     */
    private fun idle() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        Thread.sleep(100)
    }

    @Test
    fun listsTheMessageMarkedImportant() {
        val token = api.newWorkspaceOwner("ines@example.test")
        val koin = api.koin(token)
        val chat = api.newChat(token, "Budget")
        api.newMessage(token, chat.id, "Send the invoice by Friday")
        // A second, unmarked message lets the final check show that only the marked one is listed.
        api.newMessage(token, chat.id, "Thanks")
        val repository = koin.get<MessageRepository>()
        val message = runBlocking {
            repository.messageFetcher.messages(ChatParameters.PlainChat(chat.id)).dataOrNull()!!.first { it.text == "Send the invoice by Friday" }
        }
        assertTrue(runBlocking { repository.markImportant(message.id) } is Result.Success)

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The guard installs the watcher, with no watchers enabled, only when no earlier setup in
        // the process has done so.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        // The theme is set before the screen is attached, so its views inflate under it.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        val router = Conductor.attachRouter(activity, container, null)
        router.setRoot(RouterTransaction.with(ImportantScreen()))
        idle()

        val list = container.requireViewById<RecyclerView>(R.id.messages)
        // FastAdapter.getItem is read for every position, whatever the item type, so headers and
        // message items can be filtered by class below.
        val items = (list.adapter as FastAdapter<*>).let { adapter -> (0 until adapter.itemCount).map { adapter.getItem(it) } }
        assertEquals(listOf("Budget"), items.filterIsInstance<HeaderItem>().map { it.title.toString() })
        // A single text item means the unmarked "Thanks" message does not appear.
        assertEquals(listOf("Send the invoice by Friday"), items.filterIsInstance<MessageTextItem>().map { it.task.message.text })
    }
}
