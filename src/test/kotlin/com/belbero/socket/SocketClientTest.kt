package com.belbero.socket

import android.os.Looper
import app.chat4.CounterProvider
import app.json.joda.createJson
import app.store.IdTokenStore
import app.store.ProfileStore
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.Chat
import com.belbero.repository.account.model.auth.AuthResponse
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.NotificationEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The app's socket client (socketModule) against the stub server's socket.io endpoint. */
@RunWith(RobolectricTestRunner::class)
class SocketClientTest {
    private val server = StubServer().start(0)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = createJson()
    private val http = OkHttpClient()
    private var socketClient: SocketClient? = null

    private fun post(path: String, body: String, jwt: String? = null, userId: Long? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").post(body.toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    private fun get(path: String, jwt: String, userId: Long): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").header("Authorization", "Bearer $jwt").header("user-id", userId.toString()).build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    /** Runs [block] off the main thread while the main looper keeps running. */
    private fun <T> call(block: suspend () -> T): T {
        val deferred = scope.async { runCatching { withTimeout(20_000) { block() } } }
        while (!deferred.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        return runBlocking { deferred.await() }.getOrThrow()
    }

    @After
    fun tearDown() {
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        scope.cancel()
        server.stop()
    }

    @Test
    fun connectsWithTheProfileAndHandsAMessageEventToItsListeners() {
        post("account/code", """{"email":"bob@example.test","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"bob@example.test","code":"${server.lastCode("bob@example.test")}"}"""))
        val workspace = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General"}}""", auth.jwt, workspace.profile.id))
        val me = json.decodeFromString(Bootstrap.serializer(), get("bootstrap?include%5B%5D=profile", auth.jwt!!, workspace.profile.id)).profile

        val app = RuntimeEnvironment.getApplication()
        val koin = GlobalContext.get()
        val handled = CopyOnWriteArrayList<NotificationEvent>()
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to this test's server.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(server.port).build()).build())
        }.build()
        // The token store's module and appModule (CounterProvider, SocketHandler) are not in the build yet.
        loadKoinModules(module {
            single { IdTokenStore(app, Json, scope) }
            single { CounterProvider() }
            single<SocketEventHandler> {
                object : SocketEventHandler {
                    override fun start() = Unit
                    override suspend fun handleEvent(event: NotificationEvent) { handled += event }
                    override fun stop() = Unit
                }
            }
            single(named("socket")) { transport }
        })
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(me.id, auth.jwt!!)) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        val received = scope.async { client.events(MessageEvent::class).first { it.payload.chatId == chat.id } }

        // Signing in stores the profile; the client opens its socket for it and subscribes the device.
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        call { client.connectionState().first { it } }
        call { while (!server.isOnline(me.id)) kotlinx.coroutines.delay(20) }

        post("messages?chat_id=${chat.id}", """{"message":{"text":"hello","markup":[]}}""", auth.jwt, me.id)
        val event = call { received.await() }
        assertEquals(me.id, event.payload.userId)
        assertTrue(handled.any { it is MessageEvent && it.payload.chatId == chat.id })
    }
}
