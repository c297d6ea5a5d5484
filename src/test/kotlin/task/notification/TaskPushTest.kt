package task.notification

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import org.robolectric.RuntimeEnvironment
import app.di4.StubApi
import bridge.dispatchAsync
import kotlinx.coroutines.delay
import messaging.ReceivedMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A task push (category TASK_INFO) reaches the tasks module's bridge through the app's push
 * routing and is shown as a notification with the push's text, under the task's id.
 */
@RunWith(RobolectricTestRunner::class)
class TaskPushTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aTaskPushIsShownAsANotification() {
        val koin = api.koin(api.newWorkspaceOwner("tom@example.test"))
        val push = mapOf(
            "category" to "TASK_INFO",
            "task_id" to "4242",
            "title" to "New task",
            "text" to "Call the bank",
            "link_url" to "http://127.0.0.1:8080/tasks/4242",
        )
        api.call { ReceivedMessage(push, "raw").dispatchAsync(koin) }

        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // The notification is built and posted off the caller's coroutine.
        api.call { while (shadowOf(manager).allNotifications.isEmpty()) delay(20) }
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Call the bank", shown.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        assertEquals(4242, shadowOf(manager).activeNotifications.single().id)
    }
}
