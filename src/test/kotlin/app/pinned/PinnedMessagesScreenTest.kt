/*
 * Opens the pinned list the way the chat screen does. The stub is seeded with one pinned and one
 * unpinned message, a ScreenHost activity is started, and a router is attached to its content
 * view. The test then asks the Koin DeeplinkRegistry for the ChatScopeDeeplink navigator with a
 * fresh scope uuid and navigates. The adapter's FlaggedTask texts are polled until the pinned
 * message appears. tearDown destroys the activity, closes the Koin scope by its id and shuts the
 * stub down.
 */
package app.pinned

import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.chat.tasks.FlaggedTask
import app.di4.StubApi
import app.json.joda.createJson
import app.navigation.BaseScreen
import app.navigation.DeeplinkRegistry
import app.navigation.NavigationActivity
import app.repository.PinnedRepository
import com.belbero.model.message.Message
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.mikepenz.fastadapter.FastAdapter
import deeplink.ChatScopeDeeplink
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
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
 * The pinned list of a chat as the chat screen opens it (ChatModule's navigator for
 * ChatScopeDeeplink): it shows the message pinned through the app's repository, not the others.
 */
@RunWith(RobolectricTestRunner::class)
class PinnedMessagesScreenTest {
    private val stub = StubApi()
    private var activity: ActivityController<ScreenHost>? = null
    private var scopeId: String? = null
    /**
     * The activity, scope id and Koin are kept in fields so tearDown can release whatever the test
     * got as far as creating.
     */
    private var koin: org.koin.core.Koin? = null

    @After
    fun tearDown() {
        // The safe calls skip teardown of an activity that was never built.
        activity?.pause()?.stop()?.destroy()
        scopeId?.let { koin?.getScopeOrNull(it)?.close() }
        stub.scope.cancel()
        stub.stop()
    }

    /**
     * idleFor moves the looper clock 50 ms ahead, so delayed work runs as well as posted work.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** Idles the main looper until [condition] holds, for at most about a minute. */
    private fun waitFor(condition: () -> Boolean): Boolean {
        // 1200 rounds of 50 ms looper time give 60 s of looper clock, plus about 6 s of real
        // sleep.
        repeat(1200) {
            if (condition()) return true
            idle()
            Thread.sleep(5)
        }
        // One last check after the final idle.
        return condition()
    }

    @Test
    fun thePinnedListShowsThePinnedMessage() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val json = createJson()
        stub.newMessage(token, chat.id, "not pinned")
        val pinned = json.decodeFromString(Message.serializer(), stub.newMessage(token, chat.id, "pinned one"))
        val koin = stub.koin(token).also { this.koin = it }
        stub.call { koin.get<PinnedRepository>().switchPin(pinned) }

        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }
        val host = controller.get()
        // Installed once per process, with no watchers.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val router: Router = Conductor.attachRouter(host, host.getContentView(), null)

        val deeplink = ChatScopeDeeplink(chat.id, UUID.randomUUID().toString())
        // The id is built from the deeplink's uuid, so tearDown can close the Koin scope with that
        // name.
        scopeId = "chat:components:${deeplink.scopeUuid}"
        // The !! fails the test if no navigator is registered for the deeplink. false turns off
        // the animation.
        koin.get<DeeplinkRegistry>().findNavigator(deeplink)!!.navigate(router, deeplink, false)
        idle()
        // The cast fails the test if the top screen is not the pinned list.
        val screen = router.backstack.last().controller as PinnedMessagesScreen
        val list = screen.view!!.requireViewById<RecyclerView>(R.id.recycler)
        fun texts(): List<String?> {
            val adapter = list.adapter as FastAdapter<*>
            // Only FlaggedTask rows carry a message. Distinct folds the several rows of one
            // message into a single text.
            return (0 until adapter.itemCount).mapNotNull { (adapter.getItem(it) as? FlaggedTask)?.task?.message?.text }.distinct()
        }
        // The current texts are the failure message, so a timeout shows what the list held.
        assertTrue(texts().toString(), waitFor { "pinned one" in texts() })
        // Exactly the pinned text is shown: the unpinned message must not appear.
        assertEquals(listOf("pinned one"), texts())
    }
}
