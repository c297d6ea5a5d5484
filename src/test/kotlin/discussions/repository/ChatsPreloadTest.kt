/*
 * Checks that preloadChats, run in the stub's scope with a signed-in owner's Koin graph, fills the
 * folder chat cache. A chat created beforehand on the stub server must be readable by its id from
 * FolderRepository once the preload job has joined.
 */
package discussions.repository

import app.di4.StubApi
import com.belbero.model.chat.ChatData
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import melvezo.FolderRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The splash's preload: the folders, then each folder's first page of chats, from the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class ChatsPreloadTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun preloadPutsTheChatsOfEachFolderInTheFolderChatCache() = runBlocking {
        val token = api.newWorkspaceOwner("fay@example.test")
        val koin = api.koin(token)
        val chat = (koin.get<ChatRepository>().createChat(ChatData(name = "General")) as Result.Success).data

        // The 30-second timeout turns a preload that never completes into a failure instead of a
        // hung test.
        withTimeout(30_000) { preloadChats(api.scope, koin).join() }

        assertEquals("General", koin.get<FolderRepository>().observeFolderChat(chat.id).first()?.name)
    }
}
