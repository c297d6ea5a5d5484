// The stubs/ stand-in for the app's server: its socket.io endpoint. The protocol work (Engine.IO
// v4 / Socket.IO v4 packets, pings, acks, rooms) is done by io.socket:socket.io-server and
// engine.io-server; this file carries their WebSocket frames over ktor and says who hears what.
package stubserver

import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readBytes
import io.ktor.websocket.readText
import io.socket.engineio.server.EngineIoServer
import io.socket.engineio.server.EngineIoServerOptions
import io.socket.engineio.server.EngineIoWebSocket
import io.socket.socketio.server.SocketIoServer
import io.socket.socketio.server.SocketIoSocket
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.json.JSONArray
import org.json.JSONObject

class StubSocket(private val server: StubServer) {
    private val engine = EngineIoServer(EngineIoServerOptions.newFromDefault().apply {
        pingInterval = 10_000
        pingTimeout = 10_000
    })
    private val io = SocketIoServer(engine)
    private val namespace = io.namespace("/")
    private val lock = Any()

    /** The sockets of each user's subscribed devices; a user with one is online. */
    private val online = HashMap<Long, MutableSet<String>>()

    fun isOnline(userId: Long): Boolean = synchronized(lock) { online[userId].orEmpty().isNotEmpty() }

    /** Each device (by its id): its user and the events it has not confirmed yet, sent again when it comes back. */
    private class Device(val userId: Long) {
        val unconfirmed = LinkedHashMap<String, JsonObject>()
    }
    private val devices = HashMap<String, Device>()

    init {
        namespace.on("connection") { args ->
            val socket = args[0] as SocketIoSocket
            // The socket connects with the session token in its query; anything else is let go.
            val session = server.tokens.verify(socket.initialQuery["token"])
            if (session == null) {
                server.log("socket ${socket.id}: bad or missing token, disconnected")
                socket.disconnect(true)
                return@on
            }
            server.log("socket ${socket.id}: connected for accounts ${session.accountIds}")
            session.accountIds.forEach { socket.joinRoom("account:$it") }
            socket.on("device_subscription") { a -> onDeviceSubscription(socket, session, a) }
            socket.on("subscribe") { a -> onSubscribe(socket, session, a[0]?.toString()) }
            socket.on("unsubscribe") { a -> onUnsubscribe(socket, a[0]?.toString()) }
            socket.on("typing") { a -> onTyping(socket, a[0]) }
            socket.on("device_receipt") { a -> onReceipt(socket, a) }
            socket.on("disconnect") { setOnline(socket, null) }
        }
    }

    /** The WebSocket route that the app's socket.io client reaches (any path, e.g. /socket.io/). */
    fun route(route: Route) {
        route.webSocket("{path...}") {
            val frames = Channel<Frame>(Channel.UNLIMITED)
            val query = call.request.queryParameters.entries().associate { it.key to it.value.first() }
            val headers = call.request.headers.entries().associate { it.key to it.value }
            val session = this
            val socket = object : EngineIoWebSocket() {
                override fun getQuery(): Map<String, String> = query
                override fun getConnectionHeaders(): Map<String, List<String>> = headers
                override fun write(message: String) { frames.trySend(Frame.Text(message)) }
                override fun write(message: ByteArray) { frames.trySend(Frame.Binary(true, message)) }
                override fun close() { frames.close() }
            }
            val pump = launch {
                for (frame in frames) outgoing.send(frame)
                session.close()
            }
            synchronized(lock) { engine.handleWebSocket(socket) }
            try {
                for (frame in incoming) {
                    when (frame) {
                        is Frame.Text -> synchronized(lock) { socket.emit("message", frame.readText()) }
                        is Frame.Binary -> synchronized(lock) { socket.emit("message", frame.readBytes()) }
                        else -> Unit
                    }
                }
            } finally {
                synchronized(lock) { socket.emit("close") }
                frames.close()
                pump.cancel()
            }
        }
    }

    private fun onDeviceSubscription(socket: SocketIoSocket, session: Session, args: Array<Any?>) {
        val path = args.getOrNull(0)?.toString().orEmpty()
        val deviceId = args.getOrNull(1)?.toString()
        val ack = args.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback
        val user = server.withState { state -> state.users.values.firstOrNull { "/device/${it.deviceToken}" == path && it.accountId in session.accountIds } }
        if (user == null) {
            server.log("socket ${socket.id}: no device $path among the token's accounts ${session.accountIds}")
            ack?.sendAcknowledgement(false)
            return
        }
        socket.joinRoom("user:${user.user.id}")
        setOnline(socket, user.user.id)
        server.log("socket ${socket.id}: device $deviceId of user ${user.user.id} subscribed")
        ack?.sendAcknowledgement(true)
        // A device coming back gets what it has not confirmed; a new one starts from now.
        val history = synchronized(lock) {
            val device = deviceId?.let { id -> devices[id]?.takeIf { it.userId == user.user.id } ?: Device(user.user.id).also { devices[id] = it } }
            device?.unconfirmed?.values?.toList().orEmpty()
        }
        if (history.isNotEmpty()) {
            socket.send("device_history", JSONArray(history.joinToString(",", "[", "]")))
        }
    }

    /** Marks the socket's user online (or, with null, the user it had offline), telling colleagues of a change. */
    private fun setOnline(socket: SocketIoSocket, userId: Long?) {
        val changed = synchronized(lock) {
            if (userId != null) {
                val sockets = online.getOrPut(userId) { LinkedHashSet() }
                if (sockets.add(socket.id) && sockets.size == 1) userId to "user.online" else null
            } else {
                val owner = online.entries.firstOrNull { socket.id in it.value } ?: return
                owner.value.remove(socket.id)
                if (owner.value.isEmpty()) owner.key to "user.offline" else null
            }
        } ?: return
        server.change { state ->
            val user = state.users[changed.first] ?: return@change
            if (changed.second == "user.offline") user.user = user.user.copy(lastSeen = org.joda.time.DateTime.now())
            emit(state.employees(user.user.companyId!!).map { it.user.id }, changed.second, buildJsonObject { put("user_id", changed.first) })
        }
    }

    private fun onSubscribe(socket: SocketIoSocket, session: Session, path: String?) {
        path ?: return
        // "/chat/<id><token>": the chat's token follows its id.
        val match = Regex("^/chat/(\\d+)([a-z]+)$").find(path) ?: return
        val chatId = match.groupValues[1].toLong()
        val allowed = server.withState { state ->
            val chat = state.chats[chatId]
            chat != null && chat.token == match.groupValues[2] &&
                (chat.public || chat.members.keys.any { state.users[it]?.accountId in session.accountIds })
        }
        if (allowed) socket.joinRoom("chat:$chatId")
    }

    private fun onUnsubscribe(socket: SocketIoSocket, path: String?) {
        val match = Regex("^/chat/(\\d+)").find(path ?: return) ?: return
        socket.leaveRoom("chat:${match.groupValues[1]}")
    }

    private fun onTyping(socket: SocketIoSocket, payload: Any?) {
        val event = (payload as? JSONObject) ?: runCatching { JSONObject(payload.toString()) }.getOrNull() ?: return
        val chatId = event.optLong("chat_id")
        val typing = buildJsonObject {
            put("key", "typing")
            put("user", event.optLong("user"))
            put("user_name", event.optString("user_name"))
            put("chat_id", chatId)
        }
        synchronized(lock) {
            socket.broadcast("chat:$chatId", "activity", JSONObject(typing.toString()))
        }
    }

    private fun onReceipt(socket: SocketIoSocket, args: Array<Any?>) {
        val ids = (args.getOrNull(2) as? JSONArray)?.let { array -> (0 until array.length()).map { array.getString(it) } }.orEmpty()
        synchronized(lock) { devices[args.getOrNull(1)?.toString()]?.unconfirmed?.let { events -> ids.forEach { events.remove(it) } } }
        (args.lastOrNull() as? SocketIoSocket.ReceivedByLocalAcknowledgementCallback)?.sendAcknowledgement(true)
    }

    /** Sends an event ({id, key, ...}) to every connected device of the given users. */
    fun emit(userIds: Collection<Long>, event: JsonObject) {
        val id = event["id"]?.jsonPrimitive?.content
        synchronized(lock) {
            for (userId in userIds.toSet()) {
                if (id != null) {
                    for (device in devices.values.filter { it.userId == userId }) {
                        device.unconfirmed[id] = event
                        // Only the latest events wait for a receipt.
                        while (device.unconfirmed.size > 200) device.unconfirmed.remove(device.unconfirmed.keys.first())
                    }
                }
                namespace.broadcast("user:$userId", "activity", JSONObject(event.toString()))
            }
        }
    }

    fun emitToAccount(accountId: Long, event: JsonObject) {
        synchronized(lock) { namespace.broadcast("account:$accountId", "activity", JSONObject(event.toString())) }
    }

    fun stop() {
        engine.shutdown()
    }

    companion object {
        fun event(key: String, id: String = java.util.UUID.randomUUID().toString(), fields: JsonObject): JsonObject =
            JsonObject(mapOf("id" to JsonPrimitive(id), "key" to JsonPrimitive(key)) + fields)
    }
}
