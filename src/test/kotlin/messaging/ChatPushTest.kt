package messaging

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.di4.StubApi
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pushservice.StubPushService

/**
 * A chat message push, delivered by the push service's stand-in to the manifest's MessagingService, is
 * shown as the chat's notification, whose tap opens the chat; its reply action sends the typed answer to the chat on the stub
 * server, and its read action marks the chat read there and takes the notification away.
 */
@RunWith(RobolectricTestRunner::class)
class ChatPushTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun chatPushIsShownAndAnsweredAndReadFromItsNotification() {
        val owner = api.newWorkspaceOwner("paula@example.test")
        val colleague = api.newColleague(owner, "quentin@example.test")
        val chat = api.newChat(owner, "design", listOf(colleague.id))
        api.newMessage(colleague, chat.id, "lunch?")
        api.koin(owner)

        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        StubPushService.deliver(service, mapOf(
            "category" to "NEW_MESSAGE",
            "chat_id" to chat.id.toString(),
            "chat_name" to "design",
            "sender_id" to colleague.id.toString(),
            "sender" to "Quentin",
            "text" to "lunch?",
            "link_url" to "http://127.0.0.1:8080/chats/${chat.id}",
        ))

        val app = RuntimeEnvironment.getApplication()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun chatNotifications() = manager.allNotifications
            .filter { it.extras.getLong("com.belbero.messenger.notification.EXTRA_ID", -1L) == chat.id }
        api.call { while (chatNotifications().isEmpty()) delay(20) }
        val shown = chatNotifications().single()
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown)!!
        assertEquals(listOf("lunch?"), style.messages.map { it.text.toString() })
        // A tap opens the chat in MainActivity (the app's deeplink intent, for the user the push is for).
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("com.belbero.pachca.MainActivity", tap.component?.className)
        assertEquals(chat.id, tap.getParcelableExtra("co.quateto.navigation.EXTRA_DEEPLINK", PlainChatDeeplink::class.java)!!.chatId)
        assertEquals(owner.id, tap.getLongExtra("co.quateto.navigation.EXTRA_USER_ID", -1))

        // Reply: the typed text goes into the reply action's intent, as the system's reply field does.
        val reply = shown.actions.single { it.remoteInputs?.isNotEmpty() == true }
        val answer = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("com.belbero.messenger.notification.KEY_TEXT_REPLY", "on my way") })
        reply.actionIntent.send(app, 0, answer)
        fun texts() = api.server.withState { state -> state.messages.values.filter { it.chatId == chat.id }.map { it.text } }
        api.call { while ("on my way" !in texts()) delay(20) }

        // Read: the chat is read up to its last message on the server, and the notification goes.
        val read = chatNotifications().single().actions.single { it.remoteInputs.isNullOrEmpty() }
        read.actionIntent.send()
        fun lastRead() = api.server.withState { state ->
            val record = state.chats.getValue(chat.id)
            record.members.getValue(owner.id).lastReadId to record.messageIds.lastKey()
        }
        api.call { while (lastRead().let { (read, last) -> read != last } || chatNotifications().isNotEmpty()) delay(20) }
    }
}
