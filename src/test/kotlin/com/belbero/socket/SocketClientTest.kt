/*
 * Exercises the app's SocketClient end to end against a StubServer: users, workspaces and chats
 * are made with plain OkHttp REST calls, then the client is taken from the global Koin graph with
 * its "socket" OkHttp client redirected to the stub's port. Storing the token and then the profile
 * is what brings the client online. Event collections are started in coroutines before that step
 * and awaited through call, which keeps idling Robolectric's main looper while they run. tearDown
 * closes each socket before cancelling its scope and stops the server last.
 */
package com.belbero.socket

import android.content.ContextWrapper
import android.os.Looper
import app.repository.MessageRepository
import com.belbero.model.message.Message
import datapoint.NetworkConnectivity
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.io.File
import org.joda.time.DateTime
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
    /**
     * The actual address is read back through server.baseUrl and server.port; no fixed port is
     * assumed anywhere below.
     */
    private val server = StubServer().start(0)
    /**
     * SupervisorJob keeps one failed child, such as a timed-out collection, from cancelling the
     * others; tearDown cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = createJson()
    private val http = OkHttpClient()
    /**
     * Set only once a test obtains the client, so tearDown closes a socket only if one was made.
     */
    private var socketClient: SocketClient? = null

    /**
     * Adds the bearer and user-id headers only when given. It returns the body whatever the
     * status, because execute throws only on network failure, not on an HTTP error code.
     */
    private fun post(path: String, body: String, jwt: String? = null, userId: Long? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").post(body.toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    /**
     * Unlike post, both headers are always sent.
     */
    private fun get(path: String, jwt: String, userId: Long): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path").header("Authorization", "Bearer $jwt").header("user-id", userId.toString()).build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    /** Runs [block] off the main thread while the main looper keeps running (a minute at most: the machine may be busy). */
    private fun <T> call(block: suspend () -> T): T {
        // runCatching turns both a failure and the 60 s timeout into a Result, so the async never
        // fails the scope and the error is rethrown on the test thread instead.
        val deferred = scope.async { runCatching { withTimeout(60_000) { block() } } }
        // Main-thread work posted by the code under test runs only when the looper is idled, so it
        // is advanced 10 ms at a time until the coroutine is done.
        while (!deferred.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        // The deferred is already complete here, so runBlocking returns at once.
        return runBlocking { deferred.await() }.getOrThrow()
    }

    /** The second app client's socket (another user's device), closed after the test. */
    private var secondClient: SocketClient? = null
    /**
     * Holds the second user's stores; it is cancelled only after that user's socket has closed.
     */
    private val secondScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @After
    fun tearDown() {
        // Each close job is joined before its scope is cancelled, and the server stops only after
        // both clients have been closed.
        secondClient?.let { client -> runBlocking { client.closeSocket().join() } }
        secondScope.cancel()
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        scope.cancel()
        server.stop()
    }

    @Test
    fun connectsWithTheProfileAndHandsAMessageEventToItsListeners() {
        // The code for the login below is the one the stub recorded for that email (lastCode).
        post("account/code", """{"email":"bob@example.test","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"bob@example.test","code":"${server.lastCode("bob@example.test")}"}"""))
        // The workspace's profile id is the user-id header for every later call and the id the
        // socket is expected to come online for.
        val workspace = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General"}}""", auth.jwt, workspace.profile.id))
        // %5B%5D is the URL-encoded [], so the query is include[]=profile.
        val me = json.decodeFromString(Bootstrap.serializer(), get("bootstrap?include%5B%5D=profile", auth.jwt!!, workspace.profile.id)).profile

        val koin = GlobalContext.get()
        // handleEvent may run on a client coroutine while the assertion reads the list from the
        // test thread, so the list must be safe for concurrent access.
        val handled = CopyOnWriteArrayList<NotificationEvent>()
        // socket_url names port 8080; the app's "socket" OkHttp client is sent on to this test's server.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(server.port).build()).build())
        }.build()
        // The socket's event handler records what the client hands it.
        loadKoinModules(module {
            // Records every event the client hands over. Its start and stop do nothing.
            single<SocketEventHandler> {
                object : SocketEventHandler {
                    override fun start() = Unit
                    override suspend fun handleEvent(event: NotificationEvent) { handled += event }
                    override fun stop() = Unit
                }
            }
            // Replaces the "socket" client with the port-rewriting transport. Because the modules
            // are loaded before the SocketClient is first requested, the client is built with it.
            single(named("socket")) { transport }
        })
        // The token is stored before the profile, which is the step the client reacts to by
        // connecting.
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(me.id, auth.jwt!!)) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        // Collection starts before the message is posted. first skips events for any other chat
        // and completes on the first one for this chat.
        val received = scope.async { client.events(MessageEvent::class).first { it.payload.chatId == chat.id } }

        // Signing in stores the profile; the client opens its socket for it and subscribes the device.
        runBlocking { koin.get<ProfileStore>().replaceData(me) }
        // Waits for connectionState to emit true.
        call { client.connectionState().first { it } }
        // A connection alone is not enough, because the device subscription must reach the server
        // before the post. The test polls every 20 ms until the server lists the profile as
        // online.
        call { while (!server.isOnline(me.id)) kotlinx.coroutines.delay(20) }

        // It is posted with user-id me.id, so the event's payload carries that id, as checked
        // next.
        post("messages?chat_id=${chat.id}", """{"message":{"text":"hello","markup":[]}}""", auth.jwt, me.id)
        val event = call { received.await() }
        assertEquals(me.id, event.payload.userId)
        // The same event must also have reached the registered SocketEventHandler.
        assertTrue(handled.any { it is MessageEvent && it.payload.chatId == chat.id })
    }

    private fun signIn(email: String): AuthResponse {
        post("account/code", """{"email":"$email","reason":"login","retry":false}""")
        return json.decodeFromString(AuthResponse.serializer(), post("account/login", """{"email":"$email","code":"${server.lastCode(email)}"}"""))
    }

    /**
     * Two clients share one stub server: the owner's comes from the app's Koin graph and the
     * invitee's is built by hand with separate stores. Each hears the other's message, and a
     * typing signal from the invitee reaches the owner's TypingProvider.
     */
    @Test
    fun twoSignedInClientsSeeEachOthersMessagesThroughTheSocket() {
        // Ann makes the workspace and invites Bob, who signs in on his own device.
        val annAuth = signIn("ann@example.test")
        val annJwt = annAuth.jwt!!
        // The owner's profile id is used as the user-id for the owner's calls.
        val ann = json.decodeFromString(Workspace.serializer(), post("workspaces", """{"account_id":${annAuth.accountId},"company_name":"Acme","timezone":"UTC"}""", annJwt)).profile.id
        // Sets the stub state directly. single() also requires that exactly one company exists.
        server.withState { state -> state.companies.values.single().licenses = 1 }  // the licence Ann buys for Bob
        // The invitation needs the licence set just above.
        post("employees", """{"emails":["bob@example.test"],"company_role":"user"}""", annJwt, ann)
        val bobJwt = signIn("bob@example.test").jwt!!
        // No user-id header here, since the invitee's profile id is not known yet.
        val request = Request.Builder().url("${server.baseUrl}/api/v3/workspaces").header("Authorization", "Bearer $bobJwt").build()
        // Reads data[0].workspaces[0].profile.id, which is the invitee's profile in the owner's
        // workspace.
        val bob = org.json.JSONObject(http.newCall(request).execute().use { it.body.string() }).getJSONArray("data").getJSONObject(0)
            .getJSONArray("workspaces").getJSONObject(0).getJSONObject("profile").getLong("id")
        // member_ids makes the invitee a member of the chat.
        val chat = json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"General","member_ids":[$bob]}}""", annJwt, ann))
        val annProfile = json.decodeFromString(Bootstrap.serializer(), get("bootstrap?include%5B%5D=profile", annJwt, ann)).profile
        // Each profile is fetched with its own token and user-id.
        val bobProfile = json.decodeFromString(Bootstrap.serializer(), get("bootstrap?include%5B%5D=profile", bobJwt, bob)).profile

        // Ann's client is the app as it started (its Koin); its API client and socket reach this test's server.
        val koin = GlobalContext.get()
        // The port-rewriting transport, built as in the first test.
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        runBlocking { koin.get<IdTokenStore>().replaceData(IdToken(ann, annJwt)) }
        // Rewrites every request of the app's Ktor client to the stub's port, so that the app's
        // message sender reaches it.
        koin.get<HttpClient>().plugin(HttpSend).intercept { request -> request.url.port = server.port; execute(request) }

        // Bob's client: the app's socket client built as its socket module builds it, with his own
        // token and profile stores (in another files folder, as on another device).
        val application = RuntimeEnvironment.getApplication()
        // Files go to a "bob" subfolder so the second user's stores stay apart from the app's.
        // getApplicationContext returns the wrapper itself, so code asking for the application
        // context stays inside it.
        val bobContext = object : ContextWrapper(application) {
            override fun getFilesDir(): File = File(application.filesDir, "bob").apply { mkdirs() }
            override fun getApplicationContext() = this
        }
        // These use plain Json and secondScope, not the app's instances.
        val bobTokens = IdTokenStore(bobContext, Json, secondScope)
        val bobProfiles = ProfileStore(bobContext, Json, secondScope)
        runBlocking { bobTokens.replaceData(IdToken(bob, bobJwt)) }
        val noHandler = object : SocketEventHandler {
            override fun start() = Unit
            override suspend fun handleEvent(event: NotificationEvent) = Unit
            override fun stop() = Unit
        }
        // Shares the transport and the graph's NetworkConnectivity, but has a fresh
        // CounterProvider and an event handler that does nothing.
        val bobSocket = SocketClient(application.getString(SocketStringIds.secondStringId), application.getString(SocketStringIds.firstStringId),
            transport, bobProfiles, bobTokens, CounterProvider(), noHandler, koin.get<NetworkConnectivity>()).also { secondClient = it }

        val annSocket = koin.get<SocketClient>().also { socketClient = it }
        // Filtering on the other user's id keeps a user's own echoed message from completing the
        // wait. The same holds on the next line.
        val annHears = scope.async { annSocket.events(MessageEvent::class).first { it.payload.chatId == chat.id && it.payload.userId == bob } }
        val bobHears = scope.async { bobSocket.events(MessageEvent::class).first { it.payload.chatId == chat.id && it.payload.userId == ann } }
        // Storing each profile is what makes that client connect.
        runBlocking { koin.get<ProfileStore>().replaceData(annProfile) }
        runBlocking { bobProfiles.replaceData(bobProfile) }
        // Polls until the server lists both profiles as online.
        call { while (!server.isOnline(ann) || !server.isOnline(bob)) kotlinx.coroutines.delay(20) }

        // Ann sends with the app's message sender; Bob's message comes from his device past this app.
        call { koin.get<MessageRepository>().messageFetcher.sendMessage(Message(id = -1, uuid = "a-1", chatId = chat.id, text = "hi Bob", userId = ann, createdAt = DateTime.now())) }
        val toBob = call { bobHears.await() }
        // The invitee's reply is posted over REST with the invitee's token and id.
        post("messages?chat_id=${chat.id}", """{"message":{"text":"hi Ann","markup":[]}}""", bobJwt, bob)
        val toAnn = call { annHears.await() }
        // Each event's messageId is looked up in server state, so the check is on stored text in
        // the order toBob, toAnn.
        val texts = server.withState { state -> listOf(toBob, toAnn).map { state.messages.getValue(it.payload.messageId).text } }
        assertEquals(listOf("hi Bob", "hi Ann"), texts)

        // Both have the chat open (its socket room); Bob types, and Ann's typing indicator names him.
        val typers = koin.get<TypingProvider>()
        // Both join the chat's room with the chat token before any typing is sent.
        annSocket.chatSubscribe(chat.id, chat.token)
        bobSocket.chatSubscribe(chat.id, chat.token)
        // The first typing signals may arrive before the room subscription takes effect, so each
        // round emits again and then waits up to 500 ms. withTimeoutOrNull yields null on a miss,
        // and the outer 60 s bound in call ends the loop.
        val typing = call {
            var names: List<String>? = null
            while (names == null) {
                bobSocket.emitTyping(chat.id, bob, "Bob")
                names = kotlinx.coroutines.withTimeoutOrNull(500) { typers.whoTypes(chat.id).first { it.isNotEmpty() } }
            }
            names
        }
        // The list holds only the name passed to emitTyping.
        assertEquals(listOf("Bob"), typing)
    }
}
