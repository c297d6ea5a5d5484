package app.search.datasource

import app.di4.StubApi
import app.sync.SyncKey
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import repository.search.LastChatsStore

/** Global search's two lists (chats and people, messages) against the stub server's GET search. */
@RunWith(RobolectricTestRunner::class)
class GlobalSearchTest {
    private val stub = StubApi()
    private val job = Job()

    @After
    fun tearDown() {
        job.cancel()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aChatFoundByNameIsLoadedAndJoinsTheRecentChats() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "Roadmap planning")
        stub.newChat(token, "Lunch")
        val koin = stub.koin(token)

        val source = ChatsUsersSearchDataSource(job)
        source.updateQuery("roadmap")
        val found = stub.call { source.itemsFlow.first { items -> items.any { it is SyncKey.ChatSyncKey } } }

        val chats = found.filterIsInstance<SyncKey.ChatSyncKey>()
        assertEquals(listOf(chat.id), chats.map { it.chatTask.chatId })
        assertEquals("Roadmap planning", stub.call { chats.single().chatTask.awaitFirst() }.name)
        // DataStore (1.1.7) stamps a read that overlaps a write with the write's version, and a collector then drops
        // that write's update: a collector started while the search's add was written would wait on. Each look reads afresh.
        val recent = koin.get<LastChatsStore>()
        stub.call { while (recent.firstValue().isEmpty()) delay(20) }
        assertEquals(chat.id, stub.call { recent.firstValue() }.first())
    }

    @Test
    fun aMessageFoundByTextComesWithItsChat() {
        val token = stub.newWorkspaceOwner("bob@example.test")
        val chat = stub.newChat(token, "General")
        stub.newMessage(token, chat.id, "the release goes out friday")
        stub.newMessage(token, chat.id, "lunch at noon")
        stub.koin(token)

        val source = MessagesSearchDataSource(job)
        source.query = "release"
        val found = stub.call { source.itemsFlow.first { it.isNotEmpty() } }

        val message = found.single() as SyncKey.MessageSyncKey
        assertTrue(message.content.contains("release goes out"))
        assertEquals("General", stub.call { message.chatTask.awaitFirst() }.name)
    }
}
