/*
 * Builds PinnedMessagesDataSource against StubApi. It creates an owner and a chat with messages
 * "a", "b" and "c", then pins "a" and "c" through PinnedRepository. It attaches the source to a
 * reverse-layout RecyclerView with a FastAdapter and polls until two distinct messages are loaded.
 * tearDown cancels the source's parent job, then the stub's scope, then stops the server.
 */
package app.pinned

import actions2.UiAction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.json.joda.createJson
import app.listcontroller.DecoratedItem
import app.messenger.component.ActionsComponent
import app.messenger.component.PinnedChatView
import app.repository.PinnedRepository
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.PinnedOrder
import com.mikepenz.fastadapter.FastAdapter
import java.lang.reflect.Proxy
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The pinned messages of a chat (PinnedMessagesDataSource on MessagesDataSource) from the stub server. */
@RunWith(RobolectricTestRunner::class)
class PinnedMessagesDataSourceTest {
    private val stub = StubApi()
    /**
     * The parent job handed to the data source, cancelled in tearDown so its loading stops.
     */
    private val job = Job()

    @After
    fun tearDown() {
        job.cancel()
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun onlyThePinnedMessagesAreListed() {
        val token = stub.newWorkspaceOwner("cat@example.test")
        val chat = stub.newChat(token, "General")
        val json = createJson()
        // Each JSON body from the server is decoded, so switchPin receives messages with the
        // server's ids.
        val messages = listOf("a", "b", "c").map { json.decodeFromString(Message.serializer(), stub.newMessage(token, chat.id, it)) }
        val koin = stub.koin(token)
        // Pins "a" then "c", so "c" has the later pin time.
        stub.call { listOf(messages[0], messages[2]).forEach { koin.get<PinnedRepository>().switchPin(it) } }

        // The pinned list reads nothing of the chat component.
        val chatComponent = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PinnedChatView::class.java)) { _, method, _ ->
            throw UnsupportedOperationException(method.name)
        } as PinnedChatView
        // Actions go into a SharedFlow with 16 buffer slots, so tryEmit does not fail while a
        // collector is slow. With no collector the actions are dropped.
        val actions = object : ActionsComponent {
            private val flow = MutableSharedFlow<UiAction>(extraBufferCapacity = 16)
            override fun onAction(action: UiAction) { flow.tryEmit(action) }
            override fun getActions() = flow
        }
        // With PINNED_AT order, the list is sorted by when each message was pinned.
        val dataSource = PinnedMessagesDataSource(job, ChatParameters.PinnedMessages(chat.id, PinnedOrder.PINNED_AT), chatComponent, actions)
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        // The final true sets reverseLayout.
        recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.VERTICAL, true)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        // Attaching starts the load into the adapter.
        dataSource.attach(recycler, adapter)

        // A message shows as several rows (author, text...), each holding its task: one text per message.
        stub.call { while (dataSource.findMessages { true }.distinctBy { it.message.id }.size < 2) delay(20) }
        // Distinct collapses the several rows of each message. "c", pinned last, comes before "a",
        // and the unpinned "b" is absent.
        assertEquals(listOf("c", "a"), stub.call { dataSource.findMessages { true }.map { it.message.text }.distinct() })
    }
}
