/*
 * Forwards one message with a comment to two targets at once: an existing group chat, and a
 * colleague invited after licences are bought who has no personal chat yet. The forward runs
 * through ForwardViewModel against the stub server. Afterward the personal chat is found or
 * created through ChatRepository. Each target's messages are then fetched over HTTP and checked
 * for both the comment and the forwarded copy.
 */
package app.forward2

import actions2.EmptyAction
import actions2.ToastAction
import actions2.UiAction
import app.chat.model.SelectableChat
import app.di4.StubApi
import app.message.task.IdentifiedTask
import app.message.task.MarkupContent
import app.messenger.component.MentionsSource
import app.repository2.CompanyRepository
import com.belbero.model.message.Message
import com.belbero.repository.chat.ChatRepository
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** Forwarding a message to a chat and to a colleague without a personal chat yet: both get it on the stub server. */
@RunWith(RobolectricTestRunner::class)
class ForwardViewModelTest {

    private val api = StubApi()

    @After
    fun stop() = api.stop()

    /** The forward screen's mention suggestions; no mention is typed here. */
    private object NoMentions : MentionsSource {
        // An empty flow emits nothing and completes, so the view model never gets a member list to
        // suggest from.
        override fun observeMembers(): Flow<List<IdentifiedTask>> = emptyFlow()
        override fun handleMention(mention: String?) = Unit
    }

    @Test
    fun forwardsToAChatAndAColleague() {
        val token = api.newWorkspaceOwner("fay@example.test")
        val koin = api.koin(token)
        val source = api.newChat(token, "Ops")
        val target = api.newChat(token, "Design")
        val original = api.newMessage(token, source.id, "release at five")
        // The regex find returns the first "id" field in the stub's JSON reply, taken here as the
        // message id.
        val messageId = Regex("\"id\":(\\d+)").find(original)!!.groupValues[1].toLong()
        api.buyLicences(token)
        val colleague = api.call { (koin.get<CompanyRepository>().inviteEmployee("gus@example.test") as Result.Success).data }

        val viewModel = ForwardViewModel(messageId, NoMentions)
        val actions = Collections.synchronizedList(mutableListOf<UiAction>())
        // The collector starts before any action can be emitted. The list is synchronized because
        // the collector runs on the stub's scope while the assertions read it on the test thread.
        val collector = api.scope.launch { viewModel.actions.collect { actions += it } }
        viewModel.toggleItem(SelectableChat.Discussion(target.id, "Design"))
        viewModel.toggleItem(SelectableChat.Dialog(colleague.id, "Gus"))
        viewModel.messageRef.value = MarkupContent("fyi", emptyList())
        // forward() returns a Job, and joining it makes sure the server calls are finished before
        // the checks below.
        api.call { viewModel.forward().join() }

        val dialog = api.call { (koin.get<ChatRepository>().findOrCreateDialog(colleague.id) as Result.Success).data }
        listOf(target.id, dialog.id).forEach { chatId ->
            val messages = api.call {
                koin.get<HttpClient>().get("messages?chat_id=$chatId").body<List<Message>>()
            }
            assertTrue(messages.any { it.text == "fyi" })
            assertTrue(messages.any { it.text == "release at five" && it.forwarding != null })
        }
        // Only the first action, a toast, and the last one, EmptyAction, are checked, and anything
        // emitted in between is ignored.
        assertTrue(actions.first() is ToastAction)
        assertEquals(EmptyAction, actions.last())
        collector.cancel()
        viewModel.destroy()
    }
}
