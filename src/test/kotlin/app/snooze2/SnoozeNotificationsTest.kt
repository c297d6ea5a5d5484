/*
 * Checks the snooze-notifications view model end to end. An hour's snooze is chosen and the
 * screen's two events are collected, a toast and then the empty action. The server's saved snooze
 * is then read back with a plain HTTP request, which must end about an hour from now.
 */
package app.snooze2

import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.di4.StubApi
import app.snooze.SnoozeDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import others.screen.awaitMain

@RunWith(RobolectricTestRunner::class)
class SnoozeNotificationsTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun snoozingForAnHourIsSavedOnTheServerThenTheScreenCloses() {
        val token = api.newWorkspaceOwner("sam@example.test")
        val koin = api.koin(token)
        // What the snooze screen gets from the app's settings module.
        val viewModel = koin.get<SnoozeNotificationsViewModel>()
        val actions = mutableListOf<UiAction>()
        // Collection runs on the main dispatcher, so awaitMain can wait while the events arrive.
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        viewModel.events.onEach { actions += it }.launchIn(collector)

        viewModel.duration.value = SnoozeDuration.ONE_HOUR
        viewModel.snooze()
        // Waits for exactly two events before they are checked in order.
        awaitMain { actions.size == 2 }

        assertTrue(actions[0] is ToastAction)
        assertEquals(EmptyAction, actions[1])
        // The server is queried directly with the owner's bearer token and user-id header, apart
        // from the app's own client.
        val request = Request.Builder().url("${api.server.baseUrl}/api/v3/notifications/snooze")
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        val until = OkHttpClient().newCall(request).execute().use {
            DateTime.parse(JSONObject(it.body.string()).getJSONObject("data").getString("until"))
        }
        // Whole minutes, rounded down: 59 min 58 s left gives 59.
        val minutes = (until.millis - DateTime.now().millis) / 60_000
        // The range allows for the time between snoozing and reading back.
        assertTrue("snoozed for $minutes minutes", minutes in 58..60)
        viewModel.destroy()
        // The collector's scope is cancelled once the view model is destroyed.
        collector.cancel()
    }
}
