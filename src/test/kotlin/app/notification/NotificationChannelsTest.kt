/*
 * Two checks on notification setup. The NotificationChannelManager taken from the app's Koin
 * creates a channel with the given name and description resources, default importance, the raw
 * "stapler" sound and vibration. A recording NotificationHandler shows which commands shouldHandle
 * accepts and how dispatchCommand routes them. Those two methods are not overridden here, so they
 * come from NotificationHandler itself, on top of the three recorded methods.
 */
package app.notification

import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import com.belbero.pachca.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
/** The channel manager comes from the app's own Koin, started by the manifest's Application. */
class NotificationChannelsTest {

    /**
     * A getter, so every read returns the current test application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test
    fun channelManagerFromTheModuleCreatesTheChannelWithItsTextsAndSound() {
        val channels = GlobalContext.get().get<NotificationChannelManager>()

        // The description resource is simply an existing string, and the test only checks that it
        // is passed through.
        channels.createChannel("INFO_CHANNEL_2", R.string.app_name, R.string.default_deeplink)

        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("INFO_CHANNEL_2")
        assertEquals(app.getString(R.string.app_name), channel.name)
        assertEquals(app.getString(R.string.default_deeplink), channel.description)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.importance)
        // The sound is addressed by package name and raw resource name.
        assertEquals(Uri.parse("android.resource://${app.packageName}/raw/stapler"), channel.sound)
        assertTrue(channel.shouldVibrate())
    }

    @Test
    fun handlerTakesClearAllAndOnlyDataOfEnabledCategories() = runBlocking {
        val handler = RecordingHandler(enabled = setOf("INFO"))

        // ClearAllCommand is accepted without any category check.
        assertTrue(handler.shouldHandle(ClearAllCommand))
        assertTrue(handler.shouldHandle(DataCommand(mapOf("category" to "INFO"))))
        // Data is accepted only when its "category" value is in the enabled set. A missing
        // category and a RawMessage are both refused.
        assertFalse(handler.shouldHandle(DataCommand(mapOf("category" to "TASK"))))
        assertFalse(handler.shouldHandle(DataCommand(mapOf("text" to "no category"))))
        assertFalse(handler.shouldHandle(RawMessage("payload")))

        handler.dispatchCommand(DataCommand(mapOf("category" to "INFO", "text" to "hi")))
        // The refused RawMessage records nothing, so calls holds only the data call and then the
        // clear, in dispatch order.
        handler.dispatchCommand(RawMessage("payload"))
        handler.dispatchCommand(ClearAllCommand)
        assertEquals(listOf("data:hi", "clear"), handler.calls)
    }

    private class RecordingHandler(private val enabled: Set<String>) : NotificationHandler {
        val calls = mutableListOf<String>()
        override fun clearAll() { calls += "clear" }
        override fun isCategoryEnabled(category: String) = category in enabled
        /**
         * Records the "text" value, or "null" when the data has none.
         */
        override suspend fun processData(data: Map<String, String>) { calls += "data:${data["text"]}" }
    }
}
