package workspaces

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import app.R
import app.di4.StubApi
import com.belbero.code.view.CodeView
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.belbero.calls.service.CallService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testing.LaunchedApp

/** Issue 45 (3), from the launcher: after "Add account" with a person of another workspace, and after switching back, each workspace's chat list shows its own chats. */
@RunWith(RobolectricTestRunner::class)
class AddAccountChatsTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null
    private var calls: ServiceController<CallService>? = null

    @After
    fun stop() {
        app?.close()
        calls?.destroy()
        api.scope.cancel()
        api.stop()
    }

    /** A finger's tap on the view [id] of the top screen (once it shows). */
    private fun LaunchedApp.touch(id: Int) {
        assertTrue(waitFor { top?.view?.findViewById<View>(id)?.isShown == true })
        val found = top!!.view!!.findViewById<View>(id)!!
        val view: View = (found as? InputFieldView)?.editText ?: (found as? CodeView)?.editTexts?.get(0) ?: found
        val xy = IntArray(2).also(view::getLocationInWindow)
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xy[0] + view.width / 2f, xy[1] + view.height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** [text] typed, key by key, into the focused field (the keyboard's input connection). */
    private fun LaunchedApp.enter(text: String) = text.forEach {
        assertTrue(waitFor { top?.view?.findFocus() != null })
        top!!.view!!.findFocus().onCreateInputConnection(EditorInfo())!!.commitText("$it", 1)
    }

    /** Whether the chat list comes to show [shown], and then neither [not] nor a folder's error. */
    private fun LaunchedApp.shows(shown: String, not: String) = waitFor { shown in texts() } && not !in texts() && "Could not load the chats" !in texts()

    @Test
    fun eachWorkspaceListsItsOwnChatsAfterAddingAnAccountAndSwitchingBack() {
        val ann = api.newWorkspaceOwner("ann@example.test").also { api.put(it, "profile", """{"user":{"name":"Ann"}}""") }
        api.newChat(ann, "General A", listOf(api.newColleague(ann, "cy@example.test").id))
        api.newWorkspaceOwner("bob@example.test").let { bob ->
            api.put(bob, "profile", """{"user":{"name":"Bob"}}""")
            api.put(bob, "company", """{"company":{"name":"Beta"}}""")
            api.newChat(bob, "General B", listOf(api.newColleague(bob, "dee@example.test").id))
        }
        // As the system: the call service binds (the workspaces sheet asks it whether a call is on).
        val service = Robolectric.buildService(CallService::class.java).also { calls = it }.create().get()
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(ComponentName(service, CallService::class.java), service.onBind(Intent()))
        val app = LaunchedApp(api, ann).also { this.app = it }
        assertTrue(app.shows("General A", "General B"))
        // The workspace's name over the chat list opens the workspaces sheet.
        app.tap("Acme")
        assertTrue(app.waitFor { "Add account" in app.texts() })
        app.tap("Add account")
        assertTrue(app.waitFor { "Sign in" in app.texts() })
        app.tap("Sign in")
        app.touch(R.id.auth_username)
        app.enter("bob@example.test")
        app.touch(R.id.auth_main_button)
        app.touch(R.id.code)
        app.enter(api.server.lastCode("bob@example.test")!!)
        assertTrue(app.shows("General B", "General A"))

        app.tap("Beta")
        assertTrue(app.waitFor { "Acme" in app.texts() })
        app.tap("Acme")
        assertTrue(app.shows("General A", "General B"))
    }
}
