/*
 * Drives the public channels screen end to end. Two public chats are first posted to the stub
 * server through the app's own HTTP client. The screen is then set as the root of a Conductor
 * router inside a Robolectric activity. The test polls the RecyclerView's name rows until they
 * show both chats, then types a search and polls again until only the match remains. The activity
 * controller is built with the test instance and torn down in stop, before the stub's scope and
 * server are stopped.
 */
package app.jalrenex

import android.os.Looper
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.di4.StubApi
import com.bluelinelabs.conductor.Conductor
import com.bluelinelabs.conductor.RouterTransaction
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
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

/**
 * The public channels screen (the chat list's channels button): the workspace's public chats from
 * the stub server, and a typed search narrowing them.
 */
@RunWith(RobolectricTestRunner::class)
class JalreNexScreenTest {

    private val api = StubApi()
    private val activityController = Robolectric.buildActivity(ComponentActivity::class.java)

    @After
    fun stop() {
        activityController.pause().stop().destroy()
        // Idling after destroy runs whatever the teardown posted to the main looper before the
        // scope is cancelled.
        shadowOf(Looper.getMainLooper()).idle()
        api.scope.cancel()
        api.stop()
    }

    /** Idles the looper (moving its clock on) until [condition] holds, a minute at most. */
    private fun waitFor(condition: () -> Boolean) {
        // The deadline is wall-clock time, so a condition that never holds stops the loop after a
        // minute and leaves the assertion that follows to report it.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Moving the looper's clock on by 100 ms runs posted and delayed main-thread work. The
            // short sleep gives background IO threads time to hand their results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    @Test
    fun publicChatsAreListedAndASearchNarrowsThem() {
        val koin = api.koin(api.newWorkspaceOwner("pia@example.test"))
        listOf("Design reviews", "Sales").forEach { name ->
            api.call { koin.get<HttpClient>().post("chats") { contentType(ContentType.Application.Json); setBody("""{"chat":{"name":"$name","public":true}}""") } }
        }

        val activity = activityController.setup().get()
        // AppWatcher is installed only when not yet installed in this process, with an empty list
        // of watchers.
        if (!AppWatcher.isInstalled) AppWatcher.manualInstall(activity.application, watchersToInstall = emptyList())
        activity.setTheme(R.style.AppTheme)
        val container = FrameLayout(activity)
        activity.setContentView(container)
        Conductor.attachRouter(activity, container, null).setRoot(RouterTransaction.with(JalreNexScreen()))

        val list = container.findViewById<RecyclerView>(R.id.chats_list)!!
        // Only attached children are read, so this gives the rows currently laid out, not every
        // adapter item.
        fun names() = (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.name)?.text?.toString() }
        waitFor { names().toSet() == setOf("Design reviews", "Sales") }
        assertEquals(setOf("Design reviews", "Sales"), names().toSet())

        // The lower-case query is expected to match "Design reviews", so the narrowing must ignore
        // case.
        container.findViewById<EditText>(R.id.search_input)!!.setText("design")
        waitFor { names() == listOf("Design reviews") }
        assertEquals(listOf("Design reviews"), names())
    }
}
