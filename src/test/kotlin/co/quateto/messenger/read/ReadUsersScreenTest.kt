/*
 * Builds a stub workspace in which Ann posts "lunch?" and Bob marks the chat read. It then pushes
 * ReadUsersScreen for that message onto a Conductor router in a ScreenHost activity. The test
 * polls the screen's recycler view, idling the main looper, until names appear, and expects
 * exactly Bob's display name as the server state holds it. tearDown takes the activity through
 * pause, stop and destroy before cancelling and stopping the stub.
 */
package co.quateto.messenger.read

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import app.json.joda.createJson
import app.navigation.pushScreen
import com.belbero.model.message.Message
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.Router
import com.bluelinelabs.conductor.RouterTransaction
import java.time.Duration
import kotlinx.coroutines.cancel
import leakcanary.AppWatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import testing.BlankScreen
import testing.ScreenHost

/**
 * The read-by sheet of one's own message (the message sheet's readers row opens ReadUsersScreen):
 * it lists the colleague who read the chat on the stub server, under its header.
 */
@RunWith(RobolectricTestRunner::class)
class ReadUsersScreenTest {
    private val stub = StubApi()
    /**
     * Nullable so that teardown runs the lifecycle only for an activity the test actually built.
     */
    private var activity: ActivityController<ScreenHost>? = null

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theReadBySheetListsTheColleagueWhoReadTheMessage() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        // newMessage returns the server's JSON for the message, which is decoded here to get its
        // id.
        val message = createJson().decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "lunch?"))
        // Bob opens the chat on his device.
        stub.put(bob, "chats/${chat.id}/read", "{}")
        // Sets up Koin for Ann before the activity or any screen is built.
        stub.koin(ann)

        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup().also { activity = it }
        val host = controller.get()
        // AppWatcher is installed once per process, with no watchers; the guard skips a second
        // install in later tests.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(host.application, watchersToInstall = emptyList())
        val router: Router = Conductor.attachRouter(host, host.getContentView(), null)
        // A blank root sits below, so ReadUsersScreen is pushed rather than set as the root.
        router.setRoot(RouterTransaction.with(BlankScreen()))
        router.pushScreen(ReadUsersScreen(message.id))

        fun names(): List<String> {
            // Stays empty until the screen has a view; only attached rows (childCount) are read,
            // not the whole adapter.
            val list = (router.backstack.last().controller as ReadUsersScreen).view?.findViewById<RecyclerView>(R.id.recycler_view)
                ?: return emptyList()
            return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
        }
        var idles = 0
        // At most 1200 rounds of a 50 ms idle plus a 5 ms sleep, about 66 seconds; if no names
        // ever come, the assert below reports an empty list.
        while (names().isEmpty() && idles++ < 1200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
        // The expected name comes from the server's state for Bob, not from a literal.
        assertEquals(listOf(stub.server.withState { state -> state.users.getValue(bob.id).user.displayName() }), names())
    }
}
