/*
 * Checks pinning against the stub server. A chat is created through ChatRepository and one message
 * is sent and read back, then PinnedRepository pins it, lists it and counts it, and finally unpins
 * everything. Because unpinAll clears cached pages asynchronously, the last read is polled under a
 * ten-second deadline.
 */
package app.repository

import app.di4.StubApi
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.PinnedOrder
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PinnedRepository from the app's repositoryModule: a message pinned, listed and all unpinned on the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class PinnedRepositoryTest {

    /**
     * The stub server for this test, stopped after it.
     */
    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aPinnedMessageIsListedCountedAndGoneAfterUnpinAll() = runBlocking {
        val token = api.newWorkspaceOwner("ann@example.test")
        val koin = api.koin(token)
        // The chat is created through the repository, and its Success data carries the server's
        // id.
        val chat = (koin.get<ChatRepository>().createChat(ChatData(name = "General")) as Result.Success).data
        val messages = koin.get<MessageRepository>().messageFetcher
        messages.sendMessage(Message(id = -1L, uuid = "u-1", chatId = chat.id, text = "keep", userId = token.id, createdAt = DateTime.now()))
        // The chat holds only the sent message, so single() finds it, with the id the server gave
        // it in place of the -1 it was sent with.
        val message = (messages.messages(ChatParameters.PlainChat(chat.id)) as Result.Success).data.single()
        val repository = koin.get<PinnedRepository>()

        // The message is not pinned yet, so switchPin pins it.
        assertTrue(repository.switchPin(message) is Result.Success)
        val pinned = repository.fetchPinnedMessages(chat.id, PinnedOrder.PINNED_AT) as Result.Success
        // The outer data is the Result's payload, and its own data is the list of pinned messages.
        assertEquals(listOf(message.id), pinned.data.data.map { it.id })
        // The count for the one chat asked about should be 1.
        assertEquals(1, (repository.fetchChatPins(listOf(chat.id)) as Result.Success).data.single().pinsCount)

        assertTrue(repository.unpinAll(chat.id) is Result.Success)
        // unpinAll drops the cached pages (kept for an hour otherwise) on the data point's own scope, so
        // the read is repeated until it goes back to the server.
        var after = repository.fetchPinnedMessages(chat.id, PinnedOrder.PINNED_AT) as Result.Success
        // The read is polled every 20 ms for up to 10 seconds, so about 500 tries at most.
        val deadline = System.currentTimeMillis() + 10_000
        while (after.data.data.isNotEmpty() && System.currentTimeMillis() < deadline) {
            delay(20)
            after = repository.fetchPinnedMessages(chat.id, PinnedOrder.PINNED_AT) as Result.Success
        }
        // If the deadline passed with pins still listed, this comparison fails and shows the ids
        // left.
        assertEquals(emptyList<Long>(), after.data.data.map { it.id })
    }
}
