package app.chat4

import app.di4.StubApi
import app.store.ProfileStore
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.SocketClient
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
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
        val client = koin.get<SocketClient>().also { socketClient = it }
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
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
}
