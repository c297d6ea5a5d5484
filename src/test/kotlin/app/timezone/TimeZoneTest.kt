/*
 * Takes TimeZoneViewModel from the stub's Koin and collects its uiActionFlow on a main-dispatcher
 * scope. It waits for the Normal state, selects a zone and confirms. After the dialog result
 * arrives, the profile is read straight from the stub server with OkHttp to check the saved zone.
 */
package app.timezone

import app.di4.StubApi
import app.dialog.state.DialogResult
import app.dialog.state.TimeZoneDialogState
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

@RunWith(RobolectricTestRunner::class)
class TimeZoneTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun theChosenZoneIsSavedToTheProfileAndTheDialogClosesWithSuccess() {
        val token = api.newWorkspaceOwner("tim@example.test")
        val koin = api.koin(token)
        // What the time zone dialog gets from the app's profile module.
        val viewModel = koin.get<TimeZoneViewModel>()
        val results = mutableListOf<DialogResult>()
        // Collection starts before confirmSelection, so the action emitted on confirm is recorded
        // in results.
        val collector = CoroutineScope(Dispatchers.Main.immediate)
        viewModel.uiActionFlow.onEach { results += it }.launchIn(collector)

        awaitMain { viewModel.state.value is TimeZoneDialogState.Normal }
        val zones = (viewModel.state.value as TimeZoneDialogState.Normal).availableTimeZones
        // single throws if the zone is missing from the list or appears more than once.
        viewModel.selectTimeZone(zones.single { it.id == "Asia/Yekaterinburg" })
        viewModel.confirmSelection()
        awaitMain { results.isNotEmpty() }

        // Exactly one action must arrive: closing the dialog with success.
        assertEquals(listOf<DialogResult>(DialogResult.CloseDialog(true)), results)
        // Sent outside the app's own client: the token's jwt and user id go in as headers to
        // /api/v3/profile.
        val request = Request.Builder().url("${api.server.baseUrl}/api/v3/profile")
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        // optString gives an empty string when time_zone is absent, so the assertion below then
        // fails with the value shown.
        val saved = OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()).optString("time_zone") }
        assertEquals("Asia/Yekaterinburg", saved)
        viewModel.destroy()
        collector.cancel()
    }
}
