package drafts.screen

import app.di4.StubApi
import app.draft.DraftsRepository
import app.drafts.DraftEvent2
import app.drafts.DraftListType
import com.belbero.draft.Draft
import com.belbero.model.chat.ChatData
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.flow.first
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.RobolectricTestRunner

/** The drafts screen's view model: a chat draft saved on the stubs/ server is listed with its chat's name, and deleting it from the list deletes it on the server. */
@RunWith(RobolectricTestRunner::class)
class DraftsViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun aDraftIsListedWithItsChatAndDeletedFromTheList() {
        val koin = api.koin(api.newWorkspaceOwner("dora@example.test"))
        val repository = koin.get<DraftsRepository>()
        val chat = api.call { (koin.get<ChatRepository>().createChat(ChatData(name = "Plans")) as Result.Success).data }
        api.call { repository.createDraft(Draft(chatId = chat.id, text = "see you at noon", clientUpdatedAt = DateTime.now())) }

        val viewModel = koin.get<DraftsViewModel> { parametersOf(DraftListType.Basic) }
        val listed = api.call { viewModel.getState().first { state -> state.draftsState.items.any { it.chatName != null } } }
            .draftsState.items.single()
        assertEquals("see you at noon", listed.text)
        assertEquals("Plans", listed.chatName)

        viewModel.onUiEvent(DraftEvent2.OnDraftClick(listed))
        viewModel.onUiEvent(DraftEvent2.OnDeleteConfirmButtonClick)
        api.call { viewModel.getState().first { it.draftsState.items.isEmpty() } }
        val left = api.call { repository.getDrafts(cursor = null, pageSize = 20, isScheduledType = false) as Result.Success }
        assertEquals(emptyList<Draft>(), left.data.data)
        viewModel.destroy()
    }
}
