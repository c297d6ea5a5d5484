package app.sender

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.di4.StubApi
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.net.ServerSocket
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import org.joda.time.DateTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A message sent while the server can't be reached stays in the outbox and is sent once it can. */
@RunWith(RobolectricTestRunner::class)
class OutboxRetryTest {
    private val stub = StubApi()

    @After
    fun tearDown() {
        stub.scope.cancel()
        stub.stop()
    }

    @Test
    fun aMessageQueuedWhileTheServerIsDownIsSentWhenItIsBack() {
        val token = stub.newWorkspaceOwner("ann@example.test")
        val chat = stub.newChat(token, "General")
        val koin = stub.koin(token)
        // The device is on a validated Wi-Fi network, so the app probes its server to see it back.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance().also { capabilities ->
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        // While "down", the app's requests go to a closed port (connection refused).
        val closedPort = ServerSocket(0).use { it.localPort }
        val down = AtomicBoolean(true)
        val refusedProbes = AtomicInteger()
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            if (down.get()) {
                if (request.url.pathSegments.lastOrNull() == "healthcheck") refusedProbes.incrementAndGet()
                request.url.port = closedPort
            }
            execute(request)
        }
        val outbox = koin.get<OutboxQueue>()
        val parameters = ChatParameters.PlainChat(chat.id)
        val message = Message(id = -1, uuid = UUID.randomUUID().toString(), chatId = chat.id, text = "Sent offline",
            userId = token.id, createdAt = DateTime.now())
        stub.call { outbox.enqueue(message, emptyList(), parameters).join() }

        val service = Robolectric.buildService(SenderService::class.java).create().get()
        try {
            // The failed send leaves the message in the outbox, marked as not delivered.
            stub.call { while (outbox.fetchMessages(parameters).none { it.state == DeliveryStatus.ERROR }) delay(20) }
            // The server stays down until the app's probe of it has been refused; then it is back.
            stub.call { while (refusedProbes.get() == 0) delay(20) }
            down.set(false)
            stub.call { while (outbox.fetchMessages(parameters).isNotEmpty()) delay(20) }
        } finally {
            service.onDestroy()
        }
        val sent = stub.server.withState { state -> state.messages.values.filter { it.chatId == chat.id }.map { it.text } }
        assertEquals(listOf("Sent offline"), sent)
    }
}
