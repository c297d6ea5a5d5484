/*
 * Drives a thread comment push end to end. The stub server gets a chat, a root message, a thread
 * on that message and a comment in it. A push naming the thread's chat and its workspace is then
 * handed to a freshly created MessagingService. The test polls the posted notifications until the
 * one for that chat appears, and checks its title.
 */
package messaging

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import app.di4.StubApi
import kotlinx.coroutines.delay
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushservice.StubPushService

/** A thread comment's push is shown with its workspace's name in the words that fit it. */
@RunWith(RobolectricTestRunner::class)
class ThreadCommentPushTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aThreadCommentsNotificationNamesItsWorkspace() {
        val owner = api.newWorkspaceOwner("paula@example.test")
        val colleague = api.newColleague(owner, "quentin@example.test")
        val chat = api.newChat(owner, "design", listOf(colleague.id))
        // newMessage returns the created message's JSON; its id is the root the thread is made on.
        val root = JSONObject(api.newMessage(owner, chat.id, "release plan")).getLong("id")
        // The response's data carries both the thread's own id and the chat_id its comments go to,
        // and the push below uses them separately.
        val thread = JSONObject(api.patch(colleague, "messages/$root/thread", "{}")).getJSONObject("data")
        api.newMessage(colleague, thread.getLong("chat_id"), "done")
        api.koin(owner)

        // Of these keys, company_name and sender are the values the expected title below carries.
        StubPushService.deliver(Robolectric.buildService(MessagingService::class.java).create().get(), mapOf(
            "category" to "NEW_MESSAGE",
            "chat_id" to thread.getLong("chat_id").toString(),
            "chat_parent_entity_type" to "thread",
            "chat_parent_entity_id" to thread.getLong("id").toString(),
            "chat_name" to "design",
            "company_name" to "Acme",
            "sender_id" to colleague.id.toString(),
            "sender" to "Quentin",
            "text" to "done",
            "link_url" to "http://127.0.0.1:8080/chats/${thread.getLong("chat_id")}",
        ))

        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        // Notifications are matched on the chat id stored under EXTRA_ID; getLong gives 0 where
        // that extra is absent.
        fun titles() = manager.allNotifications.filter { it.extras.getLong("com.belbero.messenger.notification.EXTRA_ID") == thread.getLong("chat_id") }
            .map { it.extras.getCharSequence(NotificationCompat.EXTRA_TITLE).toString() }
        // The notification is posted asynchronously, so the loop polls every 20 ms inside api.call
        // until a matching one exists.
        api.call { while (titles().isEmpty()) delay(20) }
        // Exactly one notification is expected, with the workspace in parentheses and the sender
        // after the colon.
        assertEquals(listOf("New comment (Acme): Quentin"), titles())
    }
}
