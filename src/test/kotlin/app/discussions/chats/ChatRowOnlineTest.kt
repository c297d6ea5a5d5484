/*
 * Sets up a stub server where Olga and Bob share a personal chat, then launches the app as Olga.
 * It reads Bob's online dot from the view tree beside his name, first offline and then online. In
 * between, a socket.io client connects as Bob and subscribes his device.
 */
package app.discussions.chats

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.di4.StubApi
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** The chats tab from the launcher: a direct chat's row shows when its person comes online. */
@RunWith(RobolectricTestRunner::class)
class ChatRowOnlineTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    /**
     * Kept in a field so the teardown can close Bob's connection even when the test fails midway.
     */
    private var bobsSocket: Socket? = null

    @After
    fun stop() {
        bobsSocket?.close()
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    /**
     * Walks the tree depth-first, parent before children, and lazily, so first() stops at the
     * first match.
     */
    private fun views(view: View): Sequence<View> = sequence {
        yield(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) yieldAll(views(view.getChildAt(i)))
    }

    @Test
    fun aDirectChatsRowShowsItsPersonOnline() {
        val olga = api.newWorkspaceOwner("olga@example.test").also { api.put(it, "profile", """{"user":{"name":"Olga"}}""") }
        val bob = api.newColleague(olga, "bob@example.test").also { api.put(it, "profile", """{"user":{"name":"Bob"}}""") }
        api.post(olga, "chats", """{"chat":{"personal":true,"user_id":${bob.id}}}""")
        val app = LaunchedApp(api, olga).also { this.app = it }
        // The dot is looked up under the parent of the shown TextView whose text is exactly "Bob".
        // Both first() and !! throw when no such view exists.
        fun online() = views(app.top!!.view!!).first { it is TextView && it.isShown && it.text == "Bob" }.parent.let { it as View }
            .findViewById<View>(R.id.online)!!.isShown
        // Offline is checked first so that the later online state is a real change.
        app.waitFor("Bob offline") { !online() }
        // Bob's phone: his socket.io client subscribes its device, as the app does, which makes him online.
        bobsSocket = IO.socket(api.server.baseUrl, IO.Options().apply { path = "/socket.io/"; query = "token=${bob.jwt}"; transports = arrayOf("websocket") })
            .connect().also { it.emit("device_subscription", "/device/${api.profile(bob).token}", "bobs-phone", Ack { }) }
        app.waitFor("Bob online") { online() }
    }
}
