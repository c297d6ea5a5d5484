/*
 * Drives StatusesViewModel from the app's Koin graph against the stub server. Once loaded, a typed
 * title gets an emoji suggested, and setStatus emits a toast followed by an empty action. The
 * server's profile then holds the title and emoji, and a status template holds the title. Events
 * are collected before any action so none are missed, and the private get helper reads the
 * server's JSON with the token's bearer JWT and user-id headers.
 */
package app.status

import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.di4.StubApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import others.screen.awaitMain

@RunWith(RobolectricTestRunner::class)
class StatusesTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aTypedStatusGetsAnEmojiIsSetOnTheProfileAndKeptAsATemplate() {
        val token = api.newWorkspaceOwner("stella@example.test")
        val koin = api.koin(token)
        // What the statuses screen gets from the app's profile module.
        val viewModel = koin.get<StatusesViewModel>()
        val actions = mutableListOf<UiAction>()
        // With Main.immediate the collector starts right away on the test's main thread, so the
        // events from setStatus are captured.
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        viewModel.events.onEach { actions += it }.launchIn(collector)
        awaitMain { viewModel.loaded.value }

        viewModel.title.value = "Lunch"
        // A title typed without an emoji gets one suggested.
        awaitMain { !viewModel.emoji.value.isNullOrEmpty() }
        viewModel.setStatus()
        // Exactly two events are awaited, the toast and then EmptyAction, which the asserts below
        // check by position.
        awaitMain { actions.size == 2 }

        assertTrue(actions[0] is ToastAction)
        assertEquals(EmptyAction, actions[1])
        val status = get(token, "profile").getJSONObject("user_status")
        assertEquals("Lunch", status.getString("title"))
        assertEquals(viewModel.emoji.value, status.getString("emoji"))
        // The template is polled rather than read once, since it may reach the server after the
        // status call's events.
        awaitMain { get(token, "profile/status_templates").getJSONArray("data").length() == 1 }
        val template = get(token, "profile/status_templates").getJSONArray("data").getJSONObject(0)
        assertEquals("Lunch", template.getString("title"))
        // The view model and the collector scope are ended so no coroutine outlives the stub
        // server stopped in @After.
        viewModel.destroy()
        collector.cancel()
    }

    private fun get(token: com.belbero.model.bootstrap.IdToken, path: String): JSONObject {
        val request = Request.Builder().url("${api.server.baseUrl}/api/v3/$path")
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        // The body is parsed as a JSON object, so a non-JSON error body fails the test here.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()) }
    }
}
