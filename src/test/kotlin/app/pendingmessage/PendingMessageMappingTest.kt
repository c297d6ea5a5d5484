/*
 * Round-trips a thread message through the outbox. toMessageEntity maps a Message plus ThreadChat
 * parameters to a row. The row is inserted with the transactor of the AppDatabase from Koin,
 * selected by its uuid and mapped back with toPendingMessage. The test then checks the status, the
 * text, the uuid and the thread ids.
 */
package app.pendingmessage

import app.database3.AppDatabase
import app.json.joda.createJson
import app.sender.DeliveryStatus
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import org.joda.time.DateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** A message queued in a thread is stored in the outbox database and read back as a pending message of that thread. */
@RunWith(RobolectricTestRunner::class)
class PendingMessageMappingTest {

    @Test
    fun aThreadMessageComesBackFromTheOutboxWithItsThreadAndText() {
        val json = createJson()
        val queries = GlobalContext.get().get<AppDatabase>().transactor
        val message = Message(id = -1, chatId = 42, text = "hello", userId = 7, createdAt = DateTime(1_000))
        // Of the ThreadChat values, chat 42, thread 5 and thread message 900 are checked below,
        // and the last value is not.
        val entity = toMessageEntity(message, ChatParameters.ThreadChat(42, 5, 900, -1), json)

        queries.insert(entity)
        // executeAsOne fails unless exactly one row has that uuid.
        val pending = queries.selectByUuid(entity.uuid).executeAsOne().toPendingMessage(emptyList(), json)

        assertEquals(DeliveryStatus.SENDING, pending.state)
        assertEquals("hello", pending.task.message.text)
        assertEquals(entity.uuid, pending.task.uuid)
        val thread = pending.chatParameters as ChatParameters.ThreadChat
        assertEquals(listOf(42L, 5L, 900L), listOf(thread.chatIdOrNull(), thread.threadIdOrNull(), thread.threadMessageIdOrNull()))
        // Parameters read back from the outbox already have ready completed.
        assertTrue(thread.ready.isCompleted)
    }
}
