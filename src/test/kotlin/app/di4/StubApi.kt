package app.di4

import android.os.Looper
import app.json.joda.createJson
import app.config.Config
import app.config.ConfigStore
import app.store.IdTokenStore
import app.store.ProfileStore
import com.belbero.model.account.Workspace
import com.belbero.model.bootstrap.Bootstrap
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.bootstrap.Profile
import com.belbero.model.chat.Chat
import com.belbero.repository.account.model.auth.AuthResponse
import com.belbero.socket.SocketClient
import com.belbero.socket.model.NotificationEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/**
 * For tests: the stubs/ server on a free port (over HTTPS on [httpsPort], 0 for a free one), and the Koin that
 * the app starts, whose API client (aimed at the base_url resource) has its requests sent on to that port.
 */
class StubApi(httpsPort: Int = 0) {
    val server: StubServer = StubServer().start(0, httpsPort)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = createJson()
    private val http = OkHttpClient()

    private fun post(path: String, body: String, jwt: String? = null, userId: Long? = null): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path")
            .post(body.toRequestBody("application/json".toMediaType()))
            .apply { jwt?.let { header("Authorization", "Bearer $it") } }
            .apply { userId?.let { header("user-id", it.toString()) } }
            .build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    private fun send(method: String, path: String, body: String?, token: IdToken): String {
        val request = Request.Builder().url("${server.baseUrl}/api/v3/$path")
            .method(method, body?.toRequestBody("application/json".toMediaType()))
            .header("Authorization", "Bearer ${token.jwt}")
            .header("user-id", token.id.toString())
            .build()
        return http.newCall(request).execute().use { it.body.string() }
    }

    /** Sends [body] to [path] with POST as [token]'s user, past the app (as another device would). */
    fun post(token: IdToken, path: String, body: String): String = send("POST", path, body, token)

    /** Sends [body] to [path] with PUT as [token]'s user, past the app (as another device would). */
    fun put(token: IdToken, path: String, body: String): String = send("PUT", path, body, token)

    /** Sends [body] to [path] with PATCH as [token]'s user, past the app. */
    fun patch(token: IdToken, path: String, body: String): String = send("PATCH", path, body, token)

    /** Sends DELETE to [path] as [token]'s user, past the app. */
    fun delete(token: IdToken, path: String): String = send("DELETE", path, null, token)

    /** The profile that bootstrap gives [token]'s user. */
    fun profile(token: IdToken): Profile =
        json.decodeFromString(Bootstrap.serializer(), send("GET", "bootstrap?include%5B%5D=profile", null, token)).profile

    /** Signs [email] in with its mailed code and makes a workspace; the token of its owner. */
    fun newWorkspaceOwner(email: String): IdToken {
        post("account/code", """{"email":"$email","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(),
            post("account/login", """{"email":"$email","code":"${server.lastCode(email)}"}"""))
        val workspace = json.decodeFromString(Workspace.serializer(),
            post("workspaces", """{"account_id":${auth.accountId},"company_name":"Acme","timezone":"UTC"}""", auth.jwt))
        return IdToken(workspace.profile.id, auth.jwt!!)
    }

    /** A chat named [name] that [token]'s user makes on the server, with [memberIds] in it too. */
    fun newChat(token: IdToken, name: String, memberIds: List<Long> = emptyList()): Chat =
        json.decodeFromString(Chat.serializer(), post("chats", """{"chat":{"name":"$name","member_ids":$memberIds}}""", token.jwt, token.id))

    /** [count] licences that [owner]'s workspace buys (as its admin pays in the web panel, which the app doesn't have). */
    fun buyLicences(owner: IdToken, count: Int = 1) =
        server.withState { state -> state.companies.getValue(state.users.getValue(owner.id).user.companyId!!).licenses += count }

    /** A colleague that [owner] buys a licence for and invites by [email], signed in with the mailed code; their token. */
    fun newColleague(owner: IdToken, email: String): IdToken {
        buyLicences(owner)
        post("employees", """{"emails":["$email"],"company_role":"user"}""", owner.jwt, owner.id)
        post("account/code", """{"email":"$email","reason":"login","retry":false}""")
        val auth = json.decodeFromString(AuthResponse.serializer(),
            post("account/login", """{"email":"$email","code":"${server.lastCode(email)}"}"""))
        return IdToken(server.withState { state -> state.usersOf(auth.accountId).first().user.id }, auth.jwt!!)
    }

    /** A message with [text] that [token]'s user posts in chat [chatId]. */
    fun newMessage(token: IdToken, chatId: Long, text: String): String =
        post("messages?chat_id=$chatId", """{"message":{"text":"$text","markup":[]}}""", token.jwt, token.id)

    fun koin(token: IdToken): Koin {
        val koin = GlobalContext.get()
        val store = koin.get<IdTokenStore>()
        call { store.replaceData(token) }
        // DataStore (1.1.7) stamps a read that overlaps a write with the write's version, so a
        // collector that started reading as the store was built (stateIn, just above) keeps the
        // value from before the write and drops the write's update. A later write reaches it.
        if (call { withTimeoutOrNull(2_000) { store.stateFlow.first { it == token } } } == null) {
            call { store.replaceData(IdToken()); store.replaceData(token) }
        }
        koin.get<HttpClient>().plugin(HttpSend).intercept { request ->
            request.url.port = server.port
            execute(request)
        }
        // Config, a process-wide object, kept the client and store of the Koin of the first test that used it (its
        // permissions then came from that test's stopped server): it takes this Koin's, as in a new process.
        for ((name, type) in listOf("profileService" to HttpClient::class, "configStore" to ConfigStore::class)) {
            val delegate = Config::class.java.getDeclaredField("$name\$delegate").apply { isAccessible = true }.get(Config)
            delegate.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(delegate, koin.get<Any>(type))
        }
        return koin
    }

    /**
     * Runs [block] off the main thread while the main looper keeps running (a minute at most: the machine may be busy).
     * A block stuck where it can't be cancelled fails the test after 90 seconds, with every thread's stack.
     */
    fun <T> call(block: suspend () -> T): T {
        val deferred = scope.async { runCatching { withTimeout(60_000) { block() } } }
        val end = System.nanoTime() + 90_000_000_000
        while (!deferred.isCompleted) {
            check(System.nanoTime() < end) {
                Thread.getAllStackTraces().entries.joinToString("\n\n", "no answer in 90 s\n") { (thread, stack) ->
                    "${thread.name}: ${thread.state}\n" + stack.joinToString("\n") { "  at $it" }
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        }
        return runBlocking { deferred.await() }.getOrThrow()
    }

    private var socketClient: SocketClient? = null

    /**
     * The events that the app's socket client (socketModule, its transport sent on to the stub's port)
     * hands its listeners once it is online as [token]'s user; the client is closed by [stop].
     */
    fun socketEvents(koin: Koin, token: IdToken): List<NotificationEvent> {
        val transport = koin.get<OkHttpClient>(named("socket")).newBuilder().addInterceptor { chain ->
            chain.proceed(chain.request().newBuilder().url(chain.request().url.newBuilder().port(server.port).build()).build())
        }.build()
        loadKoinModules(module { single(named("socket")) { transport } })
        // The profile is stored before the socket client reads it (DataStore drops a write that overlaps a new collector's first read).
        runBlocking { koin.get<ProfileStore>().replaceData(profile(token)) }
        val client = koin.get<SocketClient>().also { socketClient = it }
        val events = CopyOnWriteArrayList<NotificationEvent>()
        client.subscribe(scope) { events += it }
        call { while (!server.isOnline(token.id)) delay(20) }
        return events
    }

    fun stop() {
        // Screens and view models closed by the test finish on the main looper (their collectors leave the app's
        // shared flows there): it runs before the next test clears it.
        shadowOf(Looper.getMainLooper()).idle()
        socketClient?.let { client -> runBlocking { client.closeSocket().join() } }
        server.stop()
    }
}
