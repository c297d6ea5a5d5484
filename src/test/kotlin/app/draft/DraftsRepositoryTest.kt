/*
 * Runs one draft through the repository against the stub server. A chat is created first so the
 * draft has a real chat id. The draft is then saved, found on the first page of drafts, looked up
 * by that chat, and deleted, and the list must be empty afterward. Each step casts its result to
 * Result.Success, so a failed call stops the test with a ClassCastException rather than an
 * assertion message.
 */
package app.draft

import app.di4.StubApi
import com.belbero.draft.Draft
import com.belbero.model.chat.ChatData
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** DraftsRepository from the app's draft module: a chat draft saved, paged, mapped to its chat and deleted on the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class DraftsRepositoryTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own stub server, and
     * stop() shuts it down afterward.
     */
    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aSavedDraftIsPagedMappedToItsChatAndGoneAfterDelete() = runBlocking {
        // The Koin container is bound to the new owner's token, so the chat and draft calls below
        // are made as that user.
        val koin = api.koin(api.newWorkspaceOwner("ann@example.test"))
        val chat = (koin.get<ChatRepository>().createChat(ChatData(name = "General")) as Result.Success).data
        val repository = koin.get<DraftsRepository>()

        val saved = repository.createDraft(Draft(chatId = chat.id, text = "later", clientUpdatedAt = DateTime.now()))
        // The draft id sits two data levels deep in the success value, and the !! fails the test
        // if the server sent back no draftId.
        val draftId = (saved as Result.Success).data.data.draftId!!

        // A null cursor asks for the first page, and with room for 20 the single saved draft fits
        // on it.
        val page = repository.getDrafts(cursor = null, pageSize = 20, isScheduledType = false) as Result.Success
        assertEquals(listOf("later"), page.data.data.map { it.text })
        assertEquals(draftId, (repository.retrieveChatDraft(chat.id) as Result.Success).data.draftId)

        // Delete must succeed, and the same first-page query run after it must still succeed but
        // list nothing.
        assertTrue(repository.deleteDraft(draftId) is Result.Success)
        val empty = repository.getDrafts(cursor = null, pageSize = 20, isScheduledType = false) as Result.Success
        assertEquals(emptyList<Draft>(), empty.data.data)
    }
}
