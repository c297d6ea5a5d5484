package drafts.screen

import app.di4.StubApi
import app.draft.DraftsRepository
import app.drafts.DraftEvent2
import app.drafts.DraftListType
import app.sender.OutboxQueue
import com.belbero.draft.Draft
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatParameters
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/**
 * The drafts screen's view model: drafts saved on the stubs/ server are listed with their chats'
 * names; one deleted from the list is deleted on the server, one sent from it goes to its chat's
 * outbox and leaves the server's drafts.
 */
@RunWith(RobolectricTestRunner::class)
class DraftsViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun draftsAreListedWithTheirChatsThenOneIsDeletedAndOneSent() {
        val koin = api.koin(api.newWorkspaceOwner("dora@example.test"))
        val repository = koin.get<DraftsRepository>()
        val plans = api.call { (koin.get<ChatRepository>().createChat(ChatData(name = "Plans")) as Result.Success).data }
        val lunch = api.call { (koin.get<ChatRepository>().createChat(ChatData(name = "Lunch")) as Result.Success).data }
        api.call { repository.createDraft(Draft(chatId = plans.id, text = "see you at noon", clientUpdatedAt = DateTime.now())) }
        api.call { repository.createDraft(Draft(chatId = lunch.id, text = "order pizza", clientUpdatedAt = DateTime.now())) }

        val viewModel = koin.get<DraftsViewModel> { parametersOf(DraftListType.Basic) }
        val listed = api.call { viewModel.getState().first { state -> state.draftsState.items.count { it.chatName != null } == 2 } }
            .draftsState.items
        assertEquals(setOf("see you at noon" to "Plans", "order pizza" to "Lunch"), listed.map { it.text to it.chatName }.toSet())

        viewModel.onUiEvent(DraftEvent2.OnDraftClick(listed.single { it.chatId == plans.id }))
        viewModel.onUiEvent(DraftEvent2.OnDeleteConfirmButtonClick)
        api.call { viewModel.getState().first { it.draftsState.items.size == 1 } }

        viewModel.onUiEvent(DraftEvent2.OnDraftClick(listed.single { it.chatId == lunch.id }))
        viewModel.onUiEvent(DraftEvent2.OnSendNowActionClick)
        viewModel.onUiEvent(DraftEvent2.OnSendConfirmButtonClick)
        api.call { viewModel.getState().first { it.draftsState.items.isEmpty() } }

        // Queued in the chat's outbox, or already sent from it if the sender service ran meanwhile
        // (on its way, it is in neither or both for a moment).
        val queuedOrSent = api.call {
            var texts: List<String?>
            do {
                val queued = koin.get<OutboxQueue>().fetchMessages(ChatParameters.PlainChat(lunch.id)).map { it.task.message.text }
                texts = queued + api.server.withState { state -> state.messages.values.filter { it.chatId == lunch.id }.map { it.text } }
                if (texts.size != 1) delay(50)
            } while (texts.size != 1)
            texts
        }
        assertEquals(listOf("order pizza"), queuedOrSent)
        val left = api.call { repository.getDrafts(cursor = null, pageSize = 20, isScheduledType = false) as Result.Success }
        assertEquals(emptyList<Draft>(), left.data.data)
        viewModel.destroy()
    }
}
