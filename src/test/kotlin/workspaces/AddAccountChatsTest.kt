package workspaces

import android.content.ComponentName
import android.content.Intent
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import testing.LaunchedApp

/** From the launcher: after "Add account" with a person of another workspace, and after switching back, each workspace's chat list shows its own chats. */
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

    /** Whether the chat list comes to show [shown], and then neither [not] nor a folder's error. */
    private fun LaunchedApp.shows(shown: String, not: String) {
        waitFor("\"$shown\" listed") { shown in texts() }
        assertTrue(not !in texts() && "Could not load the chats" !in texts())
    }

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
        app.shows("General A", "General B")
        // The workspace's name over the chat list opens the workspaces sheet.
        app.tap("Acme")
        app.tap("Add account")
        app.tap("Sign in")
        app.tap(app.view<InputFieldView>(R.id.auth_username).editText)
        app.type("bob@example.test")
        app.tap(R.id.auth_main_button)
        app.tap(app.view<CodeView>(R.id.code).editTexts[0])
        api.server.lastCode("bob@example.test")!!.forEach { app.type("$it") }
        app.shows("General B", "General A")

        app.tap("Beta")
        app.tap("Acme")
        app.shows("General A", "General B")
    }
}
