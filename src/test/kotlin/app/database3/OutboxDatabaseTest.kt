/*
 * Starts Koin with getModule under a plain Application and takes its AppDatabase. In one
 * transaction it inserts a pending message and two attachments, each linked to the message with
 * its position. It then checks four things: the message is listed for its chat and user, its keys
 * come back in the inserted order, and one message counts as sendable. Deleting by uuid then
 * removes the message and its links but leaves the attachment rows.
 */
package app.database3

import app.database2.PendingMessage
import app.database2.PendingMessageAttach
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
// A plain Application: this test starts Koin with its own modules instead of the app's.
@Config(application = android.app.Application::class)
class OutboxDatabaseTest {

    @After
    fun tearDown() {
        // Koin is stopped after each test, because startKoin refuses to start while another
        // context is already running.
        stopKoin()
    }

    @Test
    fun storesListsAndRemovesAPendingMessageWithItsAttachments() {
        val koin = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(getModule())
        }.koin
        val database = koin.get<AppDatabase>()
        val message = PendingMessage(
            id = null, uuid = "m-1", parentMessageId = null, userId = 7, chatId = 42,
            threadId = null, threadMessageId = null, content = "hello", markup = "[]",
            createdAt = 1_000, state = "SENDING", lastModified = 1_000,
        )

        database.transaction {
            database.transactor.insert(message)
            // The keys go in as b then a, with positions 0 and 1. The later check expects ["b",
            // "a"], so the listing follows the linking order and not the alphabetical order of the
            // keys.
            listOf("b", "a").forEachIndexed { index, key ->
                database.attachmentQueries.insert("image", key, "content://files/$key", 10, null)
                database.queries.insertAttach(PendingMessageAttach("m-1", key, index.toLong()))
            }
        }

        assertEquals(listOf(message), database.transactor.selectByChat(42, null, null, 7).executeAsList())
        assertEquals(listOf("b", "a"), database.queries.getAttachKeysByMessageUuid("m-1").executeAsList())
        // The single message in state SENDING is the one row counted as sendable.
        assertEquals(1L, database.transactor.countSendableMessages().executeAsOne())

        database.transactor.deleteByUuid("m-1")

        assertTrue(database.transactor.selectByChat(42, null, null, 7).executeAsList().isEmpty())
        // The links go with the message (foreign keys are on); the attachment rows stay.
        assertTrue(database.queries.getAttachKeysByMessageUuid("m-1").executeAsList().isEmpty())
        assertEquals(2, database.attachmentQueries.getByKeys(listOf("a", "b")).executeAsList().size)
    }
}
