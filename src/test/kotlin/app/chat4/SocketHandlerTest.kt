package app.chat4

import app.di4.StubApi
import app.store.ProfileStore
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.SocketClient
import com.belbero.socket.model.WorkspaceCounterUpdateEvent
import datapoint.Result
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner

/** The app's global socket handler (appModule's SocketEventHandler) updating the stores from the stub server's events. */
@RunWith(RobolectricTestRunner::class)
class SocketHandlerTest {
    private val stub = StubApi()
    private var socketClient: SocketClient? = null

    @After
    fun tearDown() {
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aChatRenamedElsewhereReachesTheChatCacheThroughTheSocket() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to the stub's port.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(stub.server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })

        val me = stub.profile(token)
        // The profile is stored before the socket client reads it (DataStore drops a write that overlaps a new collector's first read).
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        stub.call { client.connectionState().first { it } }
        stub.call { while (!stub.server.isOnline(me.id)) delay(20) }

        // Renamed past the app (as from another device): only the chat.update event can tell it.
        stub.put(token, "chats/${chat.id}", """{"chat":{"name":"Roadmap"}}""")
        val repository = koin.get<ChatRepository>()
        val cached = stub.call {
            while (repository.cachedChat(chat.id)?.name != "Roadmap") delay(20)
            repository.cachedChat(chat.id)
        }
        assertEquals("Roadmap", cached?.name)
    }

    @Test
    fun aColleaguesMessageWithItsCounterUpdateKeepsTheSignedInUser() {
        val token = stub.newWorkspaceOwner("bob@example.test")
        val ann = stub.newColleague(token, "ann@example.test")
        val chat = stub.newChat(token, "General", listOf(ann.id))
        val koin = stub.koin(token)
        val events = stub.socketEvents(koin, token)

        // The counter update makes the handler refresh the workspaces; listeners get an event once the handler is done.
        stub.newMessage(ann, chat.id, "hello")
        stub.call { while (events.none { it is WorkspaceCounterUpdateEvent }) delay(20) }
        val counter = stub.call { koin.get<ChatRepository>().counter(chat.id) }
        assertTrue(counter.toString(), counter is Result.Success)
        assertEquals(1, (counter as Result.Success).value.unreadMessageCount)
    }
}
