// The stubs/ stand-in for the app's server (which can't be had here): an HTTP server (ktor) with
// the endpoints the app calls under /api/v3/ and a socket.io endpoint (StubSocket), the same over
// HTTPS (StubHttps), keeping its state in memory while it runs. Start it with
// `StubServer().start(port)`, or standalone with main() (see the README).
package stubserver

import app.json.joda.createJson
import com.belbero.networking.ApiError
import com.belbero.networking.ApiErrors
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Events that a change makes, sent once the state's lock is let go. */
class Changes {
    internal val events = ArrayList<Pair<Collection<Long>, JsonObject>>()

    /** Queues [event] for the connected devices of [userIds]. */
    fun emit(userIds: Collection<Long>, key: String, fields: JsonObject) {
        events += userIds to StubSocket.event(key, fields = fields)
    }
}

class StubServer {
    val state = StubState()
    val tokens = StubTokens()
    internal val json: Json = Json(createJson()) { encodeDefaults = true }
    private val socket = StubSocket(this)
    private var engine: EmbeddedServer<*, *>? = null
    private var https: com.sun.net.httpserver.HttpsServer? = null
    /** The media server's report (stublivekit.LiveKitServer) of who left a room: one of this server's, by its name. */
    private val leaves: (String, String) -> Unit = { room, identity ->
        withState { state -> state.videoRooms.values.firstOrNull { it.name == room }?.id }?.let { leaveVideoRoom(it, identity.toLong()) }
    }
    /** The media server's report of who joined a room, as [leaves]. */
    private val joins: (String, String) -> Unit = { room, identity ->
        withState { state -> state.videoRooms.values.firstOrNull { it.name == room }?.id }?.let { joinVideoRoom(it, identity.toLong()) }
    }
    private val logLines = ArrayList<String>()
    internal val scheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { Thread(it, "stubserver-scheduler").apply { isDaemon = true } }

    /** The port it listens on (127.0.0.1), known once started. */
    var port: Int = -1
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts on [port] of 127.0.0.1, over HTTPS on [httpsPort] (baseUrl's is 8443); 0 takes a free port. */
    fun start(port: Int = 8080, httpsPort: Int = 0): StubServer {
        val server = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(this@StubServer.json) }
            install(WebSockets)
            routing {
                route("/api/v3") {
                    get("healthcheck") { call.respond(JsonObject(mapOf("ok" to JsonPrimitive(true)))) }
                    accountRoutes(this)
                    peopleRoutes(this)
                    chatRoutes(this)
                    messageRoutes(this)
                    moreRoutes(this)
                    folderRoutes(this)
                }
                fileRoutes(this)
                stubsignin.SsoProvider.routes(this)
                get("/healthcheck") { call.respond(JsonObject(mapOf("ok" to JsonPrimitive(true)))) }
                socket.route(this)
            }
        }
        server.start(wait = false)
        engine = server
        this.port = runBlocking { server.engine.resolvedConnectors().first().port }
        // Another run holding the HTTPS port leaves none of this server listening.
        https = runCatching { httpsListener(this, httpsPort) }.onFailure { server.stop(0, 0) }.getOrThrow()
        stublivekit.LiveKitServer.leaves += leaves
        stublivekit.LiveKitServer.joins += joins
        log("stub server listening on $baseUrl (HTTP under /api/v3/, socket.io) and https://127.0.0.1:${https!!.address.port}")
        return this
    }

    fun stop() {
        stublivekit.LiveKitServer.leaves -= leaves
        stublivekit.LiveKitServer.joins -= joins
        https?.stop(0)
        socket.stop()
        scheduler.shutdownNow()
        engine?.stop(100, 1000)
        engine = null
    }

    /** Lines the server wrote to its log (the emailed codes among them). */
    fun log(): List<String> = synchronized(logLines) { logLines.toList() }

    internal fun log(line: String) {
        synchronized(logLines) { logLines += line }
        println("[stubserver] $line")
    }

    /** The last code mailed to [email] (what the mail would bring), or null. */
    fun lastCode(email: String): String? = withState { it.codes[email.trim().lowercase()]?.lastOrNull()?.code }

    /** The code an authenticator app shows now for the account's two-factor secret. */
    fun currentOtp(accountId: Long): String? = withState { s -> s.accounts[accountId]?.otpSecret?.let { StubTokens.totp(it) } }

    fun <T> withState(block: (StubState) -> T): T = synchronized(state) { block(state) }

    /** Runs a change under the state's lock, then sends the events it made. */
    fun <T> change(block: Changes.(StubState) -> T): T {
        val changes = Changes()
        val result = synchronized(state) { changes.block(state) }
        changes.events.forEach { (users, event) -> socket.emit(users, event) }
        return result
    }

    internal fun emitToAccount(accountId: Long, event: JsonObject) = socket.emitToAccount(accountId, event)

    internal fun isOnline(userId: Long) = socket.isOnline(userId)

    // ---- request helpers shared by the route files ----

    /** The session of the request's bearer token, or a 401 answer and null. */
    internal suspend fun session(call: ApplicationCall): Session? {
        val session = tokens.verify(call.request.headers["Authorization"])
        if (session == null) unauthorized(call)
        return session
    }

    /** The workspace user chosen by the `user-id` header among the token's accounts, or 401. */
    internal suspend fun caller(call: ApplicationCall): UserRecord? {
        val session = session(call) ?: return null
        val userId = call.request.headers["user-id"]?.toLongOrNull()
        val user = withState { s -> s.users[userId]?.takeIf { !it.deleted && it.accountId in session.accountIds } }
        if (user == null) unauthorized(call)
        return user
    }

    private suspend fun unauthorized(call: ApplicationCall) {
        call.respond(HttpStatusCode.Unauthorized, ApiErrors(listOf(ApiError("authorization", "Not authorized", "unauthorized"))))
    }

    internal suspend fun body(call: ApplicationCall): JsonObject =
        runCatching { json.parseToJsonElement(call.receiveText()) as? JsonObject }.getOrNull() ?: JsonObject(emptyMap())

    internal suspend fun error(call: ApplicationCall, status: HttpStatusCode, key: String, message: String, code: String = "invalid") {
        call.respond(status, ApiErrors(listOf(ApiError(key, message, code))))
    }

    internal suspend fun notFound(call: ApplicationCall) = error(call, HttpStatusCode.NotFound, "id", "Not found", "not_found")

    internal fun <T> encode(serializer: kotlinx.serialization.SerializationStrategy<T>, value: T): JsonElement =
        json.encodeToJsonElement(serializer, value)
}

/** Starts the server standalone (port from the first argument, else 8080; HTTPS on 8443) until it is killed. */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8080, 8443)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
