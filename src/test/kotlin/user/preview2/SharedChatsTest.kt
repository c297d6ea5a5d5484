package user.preview2

import app.di4.StubApi
import app.repository2.CompanyRepository
import com.belbero.model.chat.ChatData
import com.belbero.model.user.User
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The shared chats tab of a user's preview: the chats the current user has in common with the
 * previewed user, as SharedChatsDataSource pages them from the stubs/ server (a dialog is no
 * shared chat).
 */
@RunWith(RobolectricTestRunner::class)
class SharedChatsTest {

    private val api = StubApi()
    private var dataSource: SharedChatsDataSource? = null

    @After
    fun stop() {
        dataSource?.destroy()
        api.stop()
    }

    @Test
    fun theTabListsTheChatsInCommon() {
        val token = api.newWorkspaceOwner("eve@example.test")
        val koin = api.koin(token)
        api.buyLicences(token)
        val fay = api.call { koin.get<CompanyRepository>().inviteEmployee("fay@example.test") } as Result.Success<User>
        val chats = koin.get<ChatRepository>()
        val design = api.call { chats.createChat(ChatData(name = "Design", memberIds = listOf(fay.value.id.toString()))) } as Result.Success
        api.call { chats.createChat(ChatData(name = "Private")) }
        api.call { chats.findOrCreateDialog(fay.value.id) }

        val source = SharedChatsDataSource(fay.value.id).also { dataSource = it }
        val state = api.call { source.listState.first { !it.isLoading && it.items.isNotEmpty() } }
        assertEquals(listOf(design.value.id), state.items.map { it.chatId })
        assertEquals("Design", state.items.single().snippet)
    }
}
