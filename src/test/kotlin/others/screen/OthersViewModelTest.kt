/*
 * Sets a two-hour snooze through the settings repository, then checks that the others tab's view
 * model offers the wake-up item with a caption. awakeNotifications must then clear the snooze on
 * the stub server, which is read back directly over HTTP.
 */
package others.screen

import app.R
import app.di4.StubApi
import kotlinx.coroutines.runBlocking
import notification.settings.repository.NotificationsSettingsRepository
import okhttp3.OkHttpClient
import okhttp3.Request
import org.joda.time.DateTime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import settings.menu.MenuItemType

@RunWith(RobolectricTestRunner::class)
class OthersViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun theMenuOffersToWakeSnoozedNotificationsAndWakingClearsTheServersSnooze() {
        val token = api.newWorkspaceOwner("olga@example.test")
        val koin = api.koin(token)
        // A snooze ending two hours ahead is still active when the menu is built.
        runBlocking { koin.get<NotificationsSettingsRepository>().updateSnooze(DateTime.now().plusHours(2)) }

        // What the others tab gets from the app's profile module.
        val viewModel = koin.get<OthersViewModel>()
        // single fails unless exactly one snooze item exists across all menu groups.
        val snooze = { viewModel.menuState.value.groups.flatMap { it.items }.single { it.type == MenuItemType.SNOOZE } }
        awaitMain { snooze().titleRes == R.string.menu_wake_up_action }
        assertNotNull(snooze().caption)

        viewModel.awakeNotifications()
        val request = Request.Builder().url("${api.server.baseUrl}/api/v3/notifications/snooze")
            .header("Authorization", "Bearer ${token.jwt}").header("user-id", token.id.toString()).build()
        val serverSnooze = {
            OkHttpClient().newCall(request).execute().use { JSONObject(it.body.string()).getJSONObject("data").opt("until") }
        }
        // opt gives JSONObject.NULL for an explicit null and null for a missing until; either
        // counts as cleared.
        awaitMain { serverSnooze() == JSONObject.NULL || serverSnooze() == null }
        assertEquals(true, serverSnooze().let { it == null || it == JSONObject.NULL })
        viewModel.destroy()
    }
}
