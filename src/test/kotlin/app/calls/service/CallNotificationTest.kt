package app.calls.service

import android.app.Application
import androidx.core.app.NotificationCompat
import call.room.RoomInfo
import com.belbero.calls.CallActivity
import com.belbero.calls.service.CallService
import com.belbero.model.images.preset.AvatarImage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ongoing-call notification before the room connects: its texts, its tap and its hang-up action. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun notConnectedCallOpensTheCallAndHangsUp() {
        val info = RoomInfo(roomId = 11, token = "t", chatId = 5, chatName = "Team", chatAvatarImage = AvatarImage(null), userId = 7)
        val notifications = CallNotification(context)
        notifications.createChannel()

        val notification = runBlocking { notifications.buildNotification(info, null) }

        // The call style names the chat as the caller.
        assertEquals("Team", notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        // A tap opens the call's activity on this chat and room.
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(CallActivity::class.java.name, tap.component?.className)
        assertEquals(5L, tap.getLongExtra("EXTRA_CHAT_ID", -1))
        assertEquals(11L, tap.getLongExtra("EXTRA_ROOM_ID", -1))

        // Without a room only the call style's hang-up action is offered; it goes to the call service.
        val hangUps = notification.actions.orEmpty().map { shadowOf(it.actionIntent).savedIntent }
            .filter { it.action == "com.belbero.calls.ACTION_HANG_UP" }
        assertEquals(1, hangUps.size)
        assertEquals(CallService::class.java.name, hangUps.single().component?.className)
    }
}
