/*
 * Checks that sharing text with a colleague who has no chat yet creates a personal chat. The view
 * model returns a PlainChatDeeplink carrying the text, and the chat it names is read back from
 * ChatRepository.
 */
package app.share

import app.chat.model.SelectableChat
import app.chat4.ShareContent
import app.di4.StubApi
import app.repository2.CompanyRepository
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import deeplink.PlainChatDeeplink
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sharing text from another app to a colleague: the share screen's view model makes the personal chat on the stub server and opens it with the text. */
@RunWith(RobolectricTestRunner::class)
class ShareViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    @Test
    fun sharedTextOpensANewPersonalChatWithTheColleague() {
        // Licences are bought for the new owner before the colleague is invited.
        val koin = api.koin(api.newWorkspaceOwner("sue@example.test").also { api.buyLicences(it) })
        val colleague = api.call { (koin.get<CompanyRepository>().inviteEmployee("tim@example.test") as Result.Success).data }
        val viewModel = ShareViewModel()

        // The cast fails the test if the share returns any other kind of deeplink.
        val deeplink = api.call {
            viewModel.shareWithContent(SelectableChat.Dialog(colleague.id, "Tim"), listOf(ShareContent.TextContent("minutes attached")))
        } as PlainChatDeeplink

        assertEquals("minutes attached", deeplink.sharedText)
        // The chat named by the deeplink is fetched by id to check it on the server's side.
        val chat = api.call { (koin.get<ChatRepository>().getChats(listOf(deeplink.chatId)) as Result.Success).data.single() }
        assertTrue(chat.personal)
        assertEquals(colleague.id, chat.interlocutorId)
        // Released only after the assertions pass.
        viewModel.destroy()
    }
}
