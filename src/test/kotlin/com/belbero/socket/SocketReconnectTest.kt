package com.belbero.socket

import app.di4.StubApi
import com.belbero.socket.model.ChatEvent
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.robolectric.RobolectricTestRunner

/**
 * When the app's socket connection drops, the socket client connects again and subscribes its
 * device once more, so what changed meanwhile still reaches its listeners.
 */
@RunWith(RobolectricTestRunner::class)
class SocketReconnectTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.stop()
        stub.scope.cancel()
    }

    @Test
    fun aChangeMadeWhileTheConnectionWasDownArrivesAfterTheReconnect() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        val events = stub.socketEvents(koin, token)

        // The connection drops (its calls cancelled, as when the network goes away).
        koin.get<OkHttpClient>(named("socket")).dispatcher.cancelAll()
        stub.call { while (stub.server.isOnline(token.id)) delay(20) }
        // Renamed from another device meanwhile.
        stub.put(token, "chats/${chat.id}", """{"chat":{"name":"Roadmap"}}""")

        stub.call { while (events.none { it is ChatEvent && it.trackable.name == "Roadmap" }) delay(20) }
    }
}
