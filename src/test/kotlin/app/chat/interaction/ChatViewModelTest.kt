package app.chat.interaction

import android.app.Service
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di4.StubApi
import app.listcontroller.DecoratedItem
import app.messenger.component.createChatScope
import app.navigation.BaseScreen
import com.belbero.messenger.sender.background.SenderService
import com.mikepenz.fastadapter.FastAdapter
import deeplink.PlainChatDeeplink
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A chat opened as the chat screen opens it (its deeplink's component scope, the chat module's view
 * model, the message list attached to a RecyclerView) shows the chat's message from the stub
 * server, and text typed into it and sent goes through the outbox to the server and into the list.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val stub = StubApi()
    private var viewModel: ChatViewModel? = null
    private var service: Service? = null

    @After
    fun tearDown() {
        service?.onDestroy()
        viewModel?.destroy()
        stub.scope.cancel()
        stub.stop()
    }

    /** The screen that owns the chat's component scope. */
    private class Host : BaseScreen() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup, savedViewState: android.os.Bundle?): View =
            View(inflater.context)
    }

    @Test
    fun aChatShowsItsMessageAndSendsOne() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        stub.newMessage(token, chat.id, "hello")
        val koin = stub.koin(token)

        val deeplink = PlainChatDeeplink(chat.id)
        Host().createChatScope(deeplink.scopeUuid)
        val viewModel = koin.get<ChatViewModel> { parametersOf(deeplink) }.also { viewModel = it }
        // The list loads its pages once it is attached to its RecyclerView, as the chat screen does.
        val recycler = RecyclerView(RuntimeEnvironment.getApplication())
        recycler.layoutManager = LinearLayoutManager(recycler.context, LinearLayoutManager.VERTICAL, true)
        val adapter = FastAdapter<DecoratedItem<*>>()
        recycler.adapter = adapter
        val messages = viewModel.reactionHandler
        messages.attach(recycler, adapter)
        suspend fun texts() = messages.findMessages { true }.map { it.message.text }.distinct()
        assertEquals(listOf("hello"), stub.call { while (texts().isEmpty()) delay(20); texts() })

        // The outbox's service (started by the app when it goes to the background; here by the test).
        service = Robolectric.buildService(SenderService::class.java).create().get()
        stub.call { viewModel.sendEvents.await() }
        viewModel.updateDraft("hi there", emptyList())
        // What the send button calls.
        viewModel.observeNewMessages()
        stub.call {
            while (stub.server.withState { state -> state.messages.values.none { it.chatId == chat.id && it.text == "hi there" } }) delay(20)
            while ("hi there" !in texts()) delay(20)
        }
        assertEquals(listOf("hi there", "hello"), stub.call { texts() })
    }
}
