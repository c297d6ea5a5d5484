/*
 * Runs the notification provider under Robolectric, where posted notifications land in the shadow
 * of the same NotificationManager the test reads back. The test posts two payloads built by data
 * and joins each returned job so they are shown in order. It then finds the chat's notification by
 * the id extra and reads its MessagingStyle. Finally it cancels by chat and user and checks that
 * nothing is left.
 */
package app.messenger.notification

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.belbero.messenger.notification.model.NotificationData
import com.belbero.messenger.notification.model.NotificationMessage
import com.belbero.messenger.notification.model.NotificationSender
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Chat push notifications: a second message of the same chat joins the first in one notification
 * (with the user's summary beside it), and reading the chat takes both away.
 */
@RunWith(RobolectricTestRunner::class)
class MessengerNotificationProviderTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The system service the provider posts to, so shadowOf(manager) sees every notification the
     * provider shows or cancels.
     */
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Payloads differ only in text and sender: chatId 5, userId 7 and messageId 50 are fixed, so
     * both posts target the same chat, and the cancel below uses the same 5 and 7.
     */
    private fun data(text: String, sender: NotificationSender) = NotificationData(
        chatId = 5, threadId = null, messageId = 50, userId = 7, chatName = "design", companyName = "Acme",
        isPersonal = false, canReply = true, linkUrl = "app://chats/5",
        messages = listOf(NotificationMessage(text, sender, 1_700_000_000_000)),
    )

    @Test
    fun messagesOfOneChatShareANotificationThatReadingTheChatRemoves() = runBlocking {
        val ann = NotificationSender(id = 3, name = "Ann")
        // selfBuilder names the user "Me" for any id, and personsBuilder maps each sender id to a
        // Person carrying only the sender's name.
        val provider = MessengerNotificationProvider(
            context,
            selfBuilder = { id -> NotificationSender(id = id, name = "Me") },
            personsBuilder = { senders -> senders.associate { it.id to Person.Builder().setName(it.name).build() } },
        )

        // join waits for the first post to finish, so the second post finds its notification and
        // adds to it.
        provider.post(data("hi", ann), "u1").join()
        provider.post(data("are you there?", ann), "u2").join()

        // Notifications without the id extra read as -1 and drop out, so the summary is filtered
        // away and only chat 5's notification is kept.
        val chats = shadowOf(manager).allNotifications.filter { it.extras.getLong("com.belbero.messenger.notification.EXTRA_ID", -1L) == 5L }
        val chat = chats.single()
        // The !! fails the test if the notification carries no MessagingStyle. Its messages are in
        // the order they were posted.
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(chat)!!
        assertEquals(listOf("hi", "are you there?"), style.messages.map { it.text.toString() })
        // The summary of the user's chat notifications sits beside it.
        assertEquals(2, shadowOf(manager).allNotifications.size)

        // A total of 0 means the cancel removed the summary as well as the chat notification.
        provider.cancel(chatId = 5, userId = 7).join()
        assertEquals(0, shadowOf(manager).allNotifications.size)
    }
}
