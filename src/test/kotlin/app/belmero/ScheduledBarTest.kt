package app.belmero

import androidx.activity.ComponentActivity
import app.di4.StubApi
import co.quateto.messenger.ChatScreen
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.LaunchedApp

/** A chat's "Scheduled message" bar, tapped, edits the scheduled message (issue 46 item 5); leaving keeps the chat's own draft. */
@RunWith(RobolectricTestRunner::class)
class ScheduledBarTest {
    private val api = StubApi()
    private var app: LaunchedApp? = null

    @After
    fun stop() {
        app?.close()
        api.scope.cancel()
        api.stop()
    }

    @Test
    fun theBarsTapEditsTheScheduledMessageAndLeavingKeepsTheChatsDraft() {
        val token = api.newWorkspaceOwner("dora@example.test").also { api.put(it, "profile", """{"user":{"name":"Dora"}}""") }
        val chat = api.newChat(token, "Plans")
        // Dora's other device left a draft in the chat and a message scheduled for 1 January, 9:00 UTC.
        api.post(token, "drafts", """{"draft":{"chat_id":${chat.id},"text":"see you at noon"}}""")
        api.post(token, "drafts", """{"draft":{"chat_id":${chat.id},"text":"Happy new year","schedule":"0 9 1 1 *"}}""")
        val app = LaunchedApp(api, token).also { this.app = it }
        fun openPlans() {
            // The chats tab opens on the Personal folder; Plans is under All chats.
            assertTrue(app.waitFor { "All chats" in app.texts() })
            app.tap("All chats")
            assertTrue(app.waitFor { "Plans" in app.texts() })
            app.tap("Plans")
            assertTrue(app.texts().toString(), app.waitFor { app.top is ChatScreen && "see you at noon" in app.texts() && "Scheduled message" in app.texts() })
        }
        openPlans()
        app.tap("Scheduled message")
        assertTrue(app.waitFor { "Happy new year" in app.texts() && "see you at noon" !in app.texts() })
        (app.router.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        openPlans()
    }
}
