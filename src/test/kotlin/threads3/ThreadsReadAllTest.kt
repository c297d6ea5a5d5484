/*
 * Builds a chat with a thread on the stub server, runs the threads view model's readAll, and
 * checks ann's unread counters on the server before and after. The thread's chat should drop to
 * zero while the plain chat keeps its one unread message.
 */
package threads3

import app.di4.StubApi
import app.repository.MessageRepository
import app.thread.ThreadRepository
import com.belbero.model.chat.ChatParameters
import datapoint.Result
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The threads tab's "read all" reads the threads' comments on the server, and leaves the chats unread. */
@RunWith(RobolectricTestRunner::class)
class ThreadsReadAllTest {
    private val stub = StubApi()
    /**
     * Nullable so tearDown destroys the view model only if the test got as far as making it.
     */
    private var viewModel: ThreadsViewModel? = null

    @After
    fun tearDown() {
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun readAllReadsTheThreadsOnly() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "Design", listOf(bob.id))
        stub.newMessage(ann, chat.id, "Which colour for the logo?")
        val koin = stub.koin(ann)
        // The root message is fetched through the client's repository, so its id is the one the
        // app uses to create the thread.
        val root = stub.call { koin.get<MessageRepository>().messageFetcher.messages(ChatParameters.PlainChat(chat.id)) }
            .dataOrNull()!!.first { it.text == "Which colour for the logo?" }
        // If the thread is not created, the cast to Success throws and the test fails here.
        val thread = (stub.call { koin.get<ThreadRepository>().createThread(root.id) } as Result.Success).value
        stub.newMessage(bob, thread.chatId, "Blue, like the site")
        stub.newMessage(bob, chat.id, "Lunch?")
        // Reads ann's counter straight from the server's state. getValue throws if the chat id is
        // unknown.
        fun unread(chatId: Long) = stub.server.withState { state -> state.counter(state.chats.getValue(chatId), ann.id).unreadMessageCount }
        // Each chat has one message from bob. The assertion expects ann's own root message not to
        // count.
        assertEquals(listOf(1, 1), listOf(unread(thread.chatId), unread(chat.id)))

        // As ThreadsScreen asks for it (the threads module); its toolbar's "read all" calls readAll.
        val model = koin.get<ThreadsViewModel>().also { viewModel = it }
        // join waits until readAll's job has finished, so the counters below see its effect.
        stub.call { model.readAll().join() }

        assertEquals(listOf(0, 1), listOf(unread(thread.chatId), unread(chat.id)))
    }
}
