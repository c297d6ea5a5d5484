package app.messenger.component

import actions2.EmptyAction
import actions2.NoOpAction
import app.di4.StubApi
import app.json.joda.createJson
import app.message.buttons.MessageButton
import app.store.ProfileStore
import com.belbero.model.message.Message
import com.belbero.socket.ButtonsTracker
import com.belbero.socket.SocketClient
import com.belbero.socket.model.ButtonCallbackEvent
import com.belbero.socket.model.NotificationEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** The message actions of the chat screen (CommonMessageComponent) against the stub server, with a colleague in the chat. */
@RunWith(RobolectricTestRunner::class)
class MessageComponentTest {
    private val stub = StubApi()
    private val json = createJson()
    private var socketClient: SocketClient? = null

    @After
    fun tearDown() {
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun theReadersOfAMessageAreTheColleaguesWhoReadTheChat() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "lunch?"))
        stub.koin(ann)
        val component = CommonMessageComponent()
        assertEquals(emptyList<Long>(), stub.call { component.getReaders(message, true) }.map { it.user.id })

        // Bob opens the chat on his device.
        stub.put(bob, "chats/${chat.id}/read", "{}")
        assertEquals(listOf(bob.id), stub.call { component.getReaders(message, true) }.map { it.user.id })
    }

    @Test
    fun markingAColleaguesMessageUnreadCountsItUnreadAgain() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val bob = stub.newColleague(ann, "bob@example.test")
        val chat = stub.newChat(ann, "General", listOf(bob.id))
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(bob, chat.id, "the report is out"))
        stub.put(ann, "chats/${chat.id}/read", "{}")
        fun unread() = stub.server.withState { state -> state.counter(state.chats.getValue(chat.id), ann.id).unreadMessageCount }
        assertEquals(0, unread())
        stub.koin(ann)

        // The message sheet's "mark unread" (MessageActions.forwardMessage).
        assertEquals(EmptyAction, stub.call { CommonMessageComponent().forwardMessage(message) })
        assertEquals(1, unread())
    }

    @Test
    fun aBotButtonsClickIsAnsweredThroughTheSocketAndNoLongerPending() {
        val ann = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(ann, "Deploys")
        val message = json.decodeFromString(Message.serializer(), stub.newMessage(ann, chat.id, "ship it?"))
        val koin = stub.koin(ann)
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to the stub's port.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(stub.server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        val client = koin.get<SocketClient>().also { socketClient = it }
        val tracker = koin.get<ButtonsTracker>()
        val events = CopyOnWriteArrayList<NotificationEvent>()
        client.subscribe(stub.scope) { events += it }
        runBlocking { koin.get<ProfileStore>().replaceData(stub.profile(ann)) }
        stub.call { while (!stub.server.isOnline(ann.id)) delay(20) }

        val click = MessageButton.ActionButton("deploy", isLocked = false, text = "Deploy", messageId = message.id)
        assertEquals(NoOpAction, stub.call { CommonMessageComponent().handleButton(click) })
        stub.call { while (events.none { it is ButtonCallbackEvent && it.messageId == message.id }) delay(20) }
        stub.call { while (tracker.getActions(message.id).isNotEmpty()) delay(20) }
    }
}
