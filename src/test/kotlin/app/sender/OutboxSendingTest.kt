/*
 * Checks that a message queued in the outbox while no sender runs is sent once SenderService is
 * started. The test enqueues, sees the message in the outbox, creates the service through
 * Robolectric, and polls until the outbox for the chat is empty. It then reads the stub server's
 * state directly to find the text.
 */
package app.sender

import app.di4.StubApi
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.UUID

/** A message queued in the outbox is sent by SenderService to the stub server and leaves the outbox. */
@RunWith(RobolectricTestRunner::class)
class OutboxSendingTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        // The stub's coroutine scope is cancelled before the server stops.
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aQueuedMessageReachesTheServerAndLeavesTheOutbox() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        val outbox = koin.get<OutboxQueue>()
        val parameters = ChatParameters.PlainChat(chat.id)
        // The message goes in with id -1 and a random uuid.
        val message = Message(id = -1, uuid = UUID.randomUUID().toString(), chatId = chat.id, text = "Hello from the outbox",
            userId = token.id, createdAt = DateTime.now())

        // join() waits until the enqueue has finished, so the following read sees the message.
        stub.call { outbox.enqueue(message, emptyList(), parameters).join() }
        assertEquals(listOf("Hello from the outbox"), stub.call { outbox.fetchMessages(parameters) }.map { it.task.message.text })

        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            // Polls every 20 ms until the service has sent and removed the queued message.
            stub.call { while (outbox.fetchMessages(parameters).isNotEmpty()) delay(20) }
        } finally {
            // The service is destroyed even if the wait throws.
            service.onDestroy()
        }
        val sent = stub.server.withState { state -> state.messages.values.filter { it.chatId == chat.id }.map { it.text } }
        // Membership rather than equality, with the whole list in the failure message.
        assertTrue(sent.toString(), "Hello from the outbox" in sent)
    }
}
