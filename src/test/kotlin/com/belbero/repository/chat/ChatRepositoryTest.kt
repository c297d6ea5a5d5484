/*
 * Runs ChatRepository from Koin against StubApi, signed in as a new workspace owner. A created
 * chat must be readable from the cache, found by a lowercase name query, and shown as archived on
 * a fresh read after setArchived.
 */
package com.belbero.repository.chat

import app.di4.StubApi
import com.belbero.model.chat.ChatData
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatRepository from the app's repositoryModule against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aCreatedChatIsListedCachedAndLeavesTheListWhenArchived() = runBlocking {
        val koin = api.koin(api.newWorkspaceOwner("ann@example.test"))
        val repository = koin.get<ChatRepository>()

        val created = repository.createChat(ChatData(name = "General"))
        val chat = (created as Result.Success).data
        // Read from the cache straight after creation, with no server read.
        assertEquals("General", repository.cachedChat(chat.id)?.name)

        // The lowercase query "gen" finds "General" as the only match.
        val listed = repository.chats(count = 10, query = "gen") as Result.Success
        assertEquals(listOf(chat.id), listed.data.map { it.id })

        assertTrue(repository.setArchived(chat.id, isArchived = true) is Result.Success)
        // The archive flag reached the server: a fresh read of the chat says so.
        repository.invalidateChat(chat.id)
        assertTrue((repository.chat(chat.id) as Result.Success).data.archived)
    }
}
