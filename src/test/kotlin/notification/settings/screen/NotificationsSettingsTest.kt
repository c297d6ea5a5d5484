/*
 * Collects the view model's pushed row lists on the main dispatcher, waiting with awaitMain for
 * the first list. After the threads switch is turned off, it reads the stored settings straight
 * from the stub server over HTTP with the user's token until the change shows.
 */
package notification.settings.screen

import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.notifications.settings.SettingsSection
import co.quateto.items.common.SwitchItem
import com.belbero.notification.settings.model.state.StateOption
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import others.screen.awaitMain

/**
 * The notification settings screen's view model (the profile tab's "notifications" row): it lists
 * the server's settings as rows, and the threads switch turned off (the screen's switch handler
 * calls updateStates) is saved on the server.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsSettingsTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun turningThreadsOffReachesTheServer() {
        val token = api.newWorkspaceOwner("nina@example.test")
        val koin = api.koin(token)
        val viewModel = koin.get<NotificationsSettingsViewModel>()
        // Every list pushed, in order; the last is the screen's current rows.
        val lists = mutableListOf<List<DecoratedItem<*>>>()
        // Main.immediate runs on the main looper, which Robolectric only drains when awaitMain
        // idles it.
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        viewModel.pushed.onEach { lists += it }.launchIn(collector)
        awaitMain { lists.isNotEmpty() }
        // Only SwitchItem rows are compared, by id.
        val switches = lists.last().filterIsInstance<SwitchItem>().map { it.id }
        assertEquals(listOf(SettingsSection.MESSAGES, SettingsSection.THREADS, SettingsSection.REACTIONS,
            SettingsSection.TASKS, SettingsSection.VIDEOCALLS), switches)

        // Only threads is passed; the reactions check below shows the other settings stay on.
        viewModel.updateStates(threads = StateOption.OFF)
        awaitMain { settings(token).optString("threads") == "off" }
        assertEquals("on", settings(token).optString("reactions"))
        viewModel.destroy()
        // Collection is cancelled after destroy.
        collector.cancel()
    }

    /**
     * Reads the settings from the stub server with a fresh OkHttpClient and returns the response's
     * data object.
     */
    private fun settings(token: com.belbero.model.bootstrap.IdToken): JSONObject {
        val request = Request.Builder().url("${api.server.baseUrl}/api/v3/notifications/settings")
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        // use closes the response once its body is read.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()).getJSONObject("data") }
    }
}
