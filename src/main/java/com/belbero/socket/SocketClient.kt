/*
 * Keeps one socket.io connection per signed-in profile, passes the server's notification events to
 * a main handler and to registered listeners, and sends receipts for them. Changes in the profile
 * flow drive createSocket and closeSocket. createSocket stores the device and user rooms in rooms,
 * wires the socket's event handlers and publishes the socket in socketState, which the emitting
 * methods await before sending. Each incoming batch goes through handleEvents, which starts
 * confirmEvents and then gives every event to socketHandler and to each listener added through
 * listen, select or their wrappers. Socket setup, closing, listener changes and dispatch are
 * launched with eventMutex, receipts with receiptMutex, and rooms is read and written inside
 * synchronized blocks.
 */
package com.belbero.socket

import androidx.collection.ArrayMap
import androidx.collection.ArraySet
import com.belbero.model.bootstrap.Profile
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.UserTypingEvent
import coroutines.launchIn
import coroutines.launchLocked
import app.chat4.CounterProvider
import datapoint.FetcherState
import datapoint.NetworkConnectivity
import flows.awaitNotNull
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import logging.Logger
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import app.socket2.RequestPath
import app.json.joda.createJson
import app.store.IdTokenStore
import app.store.ProfileStore
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.reflect.KClass
import kotlin.reflect.cast

public class SocketClient(
    private val baseUrl: String,
    private val path: String,
    private val client: OkHttpClient,
    profileStore: ProfileStore,
    private val idTokenStore: IdTokenStore,
    private val counterProvider: CounterProvider,
    private val socketHandler: SocketEventHandler,
    networkConnectivity: NetworkConnectivity
) {
    private val json: Json = createJson()
    /**
     * supervisor is the scope's job and childJob is a supervisor child of it, so closeSocket can
     * cancel emits and dispatch with cancelChildren while the collectors started in init, which
     * run directly under supervisor, keep running.
     */
    private val supervisor = SupervisorJob()
    private val childJob = SupervisorJob(supervisor)
    /**
     * Exceptions that escape coroutines launched in this scope reach this handler and are logged.
     */
    private val scope: CoroutineScope = CoroutineScope(
        Dispatchers.Default + supervisor + CoroutineExceptionHandler { _, exception ->
            Logger.e(exception)
        }
    )
    /**
     * Sent in the connect query, the device subscription and every receipt; closeSocket replaces
     * it with a new random UUID, so the socket opened after a sign-out uses a new id.
     */
    private var deviceId: String = UUID.randomUUID().toString()
    /**
     * Null while no socket exists; awaitNotNull and filterNotNull().first() suspend until
     * createSocket publishes one.
     */
    private val socketState: MutableStateFlow<Socket?> = MutableStateFlow(null)
    /**
     * A plain ArrayList, so listen, select and cancel change it only while holding eventMutex.
     */
    private val listeners: MutableList<NotificationEventHandler> = ArrayList()
    private val eventMutex: Mutex = Mutex()
    /**
     * Ids of events whose receipt has not yet been acknowledged; being a set, an id delivered
     * twice is held only once.
     */
    private val pendingReceipts = ArraySet<String>()
    private val receiptMutex: Mutex = Mutex()

    // Key -1 holds the device room; every other entry is re-subscribed on connect.
    private val rooms = ArrayMap<Long, RequestPath>()
    /**
     * Set to true by ConnectListener and to false on disconnect, connect_error and closeSocket.
     */
    private val isConnected: MutableStateFlow<Boolean> = MutableStateFlow(false)

    init {
        // Only a change of profile id reopens or closes the socket; a new profile value with the
        // same id and other changed fields keeps the current socket, and id -1 closes it.
        profileStore.data
            .distinctUntilChanged { old, new -> old.id == new.id }
            .launchIn(scope) { profile ->
                if (profile.id == -1L) {
                    closeSocket()
                } else {
                    createSocket(profile)
                }
            }
        // A StateFlow replays its current value, so the initial false calls socketHandler.stop()
        // and adds CONNECTING as soon as these collectors start.
        isConnected.launchIn(scope) { connected ->
            if (connected) {
                socketHandler.start()
            } else {
                socketHandler.stop()
            }
        }
        isConnected.launchIn(scope) { connected ->
            if (connected) {
                networkConnectivity.removeState(FetcherState.CONNECTING)
            } else {
                networkConnectivity.addState(FetcherState.CONNECTING)
            }
        }
        // When the network comes back, this waits for a socket and asks it to connect; before
        // createSocket has run, it stays suspended until one is published.
        networkConnectivity.getNetworkAvailable().launchIn(scope) { available ->
            if (available) {
                socketState.awaitNotNull().connect()
            }
        }
    }

    /**
     * drop(1) skips the value the StateFlow replays on collection, so the caller sees only changes
     * made after collection starts.
     */
    public fun connectionState(ignoreCurrentConnection: Boolean = false): Flow<Boolean> =
        if (!ignoreCurrentConnection) isConnected else isConnected.drop(1)

    /**
     * The room is stored under chatPath.entityId, while chatUnsubscribe and emitTyping look it up
     * by chatId, and ConnectListener subscribes it again on every later connect.
     */
    public fun chatSubscribe(chatId: Long, token: String): Job = scope.launch(childJob) {
        val socket: Socket = socketState.awaitNotNull()
        val chatPath = RequestPath.chatPath(chatId, token)
        socket.emit("subscribe", chatPath.toPath())
        synchronized(rooms) { rooms[chatPath.entityId] = chatPath }
    }

    /**
     * A chat not in rooms returns without emitting; the room is removed only after the unsubscribe
     * emit.
     */
    public fun chatUnsubscribe(chatId: Long): Job = scope.launch(childJob) {
        val reqPath: RequestPath = synchronized(rooms) { rooms[chatId] } ?: return@launch
        val socket: Socket = socketState.awaitNotNull()
        socket.emit("unsubscribe", reqPath.toPath())
        synchronized(rooms) { rooms.remove(chatId) }
    }

    /**
     * Typing is sent only for chats joined through chatSubscribe, and the event carries that
     * chat's room path.
     */
    public fun emitTyping(chatId: Long, userId: Long, userName: String): Job = scope.launch(childJob) {
        val reqPath: RequestPath = synchronized(rooms) { rooms[chatId] } ?: return@launch
        val socket: Socket = socketState.awaitNotNull()
        val event = UserTypingEvent(chatId, reqPath.toPath(), userId, userName)
        socket.emit("typing", JSONObject(json.encodeToString(event)))
    }

    // Suspends until cancelled; the listener stays registered meanwhile.
    public suspend fun listen(block: NotificationEventHandler) {
        // This deferred is never completed, so await suspends until the caller's coroutine is
        // cancelled, and the finally block then removes the listener.
        val never = CompletableDeferred<Unit>()
        try {
            eventMutex.withLock {
                listeners.add(block)
            }
            never.await()
        } finally {
            eventMutex.withLock {
                listeners.remove(block)
            }
        }
    }

    /**
     * Returns the same listener so the caller can pass it to cancel or unsubscribe; cancelling
     * scope ends the listen call and removes it as well.
     */
    public fun listenOn(scope: CoroutineScope, listener: NotificationEventHandler): NotificationEventHandler {
        scope.launch {
            listen(listener)
        }
        return listener
    }

    /**
     * block runs for every event until one call completes result; that value is returned and the
     * listener removed, for example a block that completes result when event.id equals an awaited
     * id returns on that event.
     */
    public suspend fun <T> select(
        block: suspend (NotificationEvent, CompletableDeferred<T>) -> Unit
    ): T {
        val result = CompletableDeferred<T>()
        val listener = NotificationEventHandler { event -> block(event, result) }
        try {
            eventMutex.withLock {
                listeners.add(listener)
            }
            return result.await()
        } finally {
            eventMutex.withLock {
                listeners.remove(listener)
            }
        }
    }

    /** [chatSubscribe] and [chatUnsubscribe] under the names the chat screen calls them by. */
    public fun joinChat(chatId: Long, token: String): Job = chatSubscribe(chatId, token)

    public fun leaveChat(chatId: Long): Job = chatUnsubscribe(chatId)

    /** Hands every event to [block] while [scope] lives; [unsubscribe] stops it earlier. */
    public fun subscribe(scope: CoroutineScope, block: suspend (NotificationEvent) -> Unit): NotificationEventHandler =
        listenOn(scope, NotificationEventHandler { event -> block(event) })

    /**
     * Removal is launched, so the listener may still get events dispatched before that launch
     * acquires eventMutex.
     */
    public fun unsubscribe(subscription: NotificationEventHandler) = cancel(subscription)

    public suspend fun collectEvents(handler: NotificationEventHandler) = listen(handler)

    /** The connection state; with [ignoreCurrentConnection] only its later changes. */
    public fun observeConnected(ignoreCurrentConnection: Boolean): Flow<Boolean> = connectionState(ignoreCurrentConnection)

    public fun connectionEvents(): Flow<Boolean> = connectionState(ignoreCurrentConnection = true)

    /** The events of type [type], for as long as the flow is collected. */
    public fun <T : NotificationEvent> events(type: KClass<T>): Flow<T> = channelFlow {
        // Events of other types are dropped; send suspends while the channel is full, which keeps
        // the listener busy and counts against the 10 second limit in handleEvents.
        listen { event -> if (type.isInstance(event)) send(type.cast(event)) }
    }

    public fun cancel(listener: NotificationEventHandler) {
        scope.launchLocked(eventMutex) {
            listeners.remove(listener)
        }
    }

    /**
     * The query carries the JWT, the comma-joined workspace ids and the device id; forceNew gives
     * each socket its own manager, and the OkHttp client serves both HTTP calls and the websocket.
     */
    private fun createSocket(profile: Profile): Job = scope.launchLocked(eventMutex) {
        val options: IO.Options = IO.Options().apply {
            path = this@SocketClient.path
            query = "token=${profile.jwt}&workspace_ids=${profile.workspaceIds?.joinToString(",")}&device_id=$deviceId"
            transports = arrayOf("websocket")
            reconnection = true
            forceNew = true
            callFactory = client
            webSocketFactory = client
        }
        // Closing the old socket first leaves at most one open socket created here.
        socketState.value?.close()
        val socket: Socket = IO.socket(baseUrl, options)
        val devicePath = RequestPath.devicePath(profile.token)
        val userPath = RequestPath.userPath(idTokenStore.currentValue().jwt)
        // Key -2 holds the user room built from the id token's JWT; ConnectListener sends it as a
        // normal subscribe together with the chat rooms.
        synchronized(rooms) {
            rooms[-1L] = devicePath
            rooms[-2L] = userPath
        }
        // The listener gets the live rooms map, so rooms added after this point are also
        // subscribed on every later connect.
        socket.on("connect", ConnectListener(socket, deviceId, rooms, false, isConnected))
        socket.on("disconnect") {
            isConnected.value = false
        }
        socket.on("connect_error") {
            isConnected.value = false
        }
        // activity and updatechat carry one event as JSON in args[0], device_history carries a
        // list; payloads that fail to parse are logged and dropped.
        socket.on("activity") { args ->
            Logger.tag("Socket-Activity").i(args.joinToString())
            runCatching {
                val event = json.decodeFromString<NotificationEvent>(args[0].toString())
                Logger.tag("Socket-Parsed").d(event.id)
                handleEvents(listOf(event))
            }.onFailure {
                Logger.e(SocketEventProcessingException(it))
            }
        }
        socket.on("updatechat") { args ->
            Logger.tag("Socket-Chat").i(args.joinToString())
            runCatching {
                handleEvents(listOf(json.decodeFromString<NotificationEvent>(args[0].toString())))
            }.onFailure {
                println(args[0].toString())
                Logger.e(SocketEventProcessingException(it))
            }
        }
        socket.on("device_history") { args ->
            runCatching {
                handleEvents(json.decodeFromString<List<NotificationEvent>>(args[0].toString()))
            }.onFailure {
                Logger.e(SocketEventProcessingException(it))
            }
            // Counters are refreshed after every history batch, including one that failed to
            // parse.
            counterProvider.refresh()
        }
        socket.on("device_expired") {
            Logger.tag("Socket-DeviceExpired").e(SocketDeviceExpiredException())
        }
        socket.on("device_debug") { args ->
            Logger.tag("Socket-Warnings").w(args.joinToString())
        }
        // connect is called before the socket is published, so emits waiting on socketState start
        // only after the connection was requested.
        socket.connect()
        socketState.value = socket
    }

    /**
     * Receipts are started first as a separate job and not awaited; each event then goes to
     * socketHandler, whose failures are logged while cancellation is rethrown, and then to each
     * listener in its own coroutine limited to 10 seconds.
     */
    private fun handleEvents(events: List<NotificationEvent>): Job =
        scope.launchLocked(eventMutex, childJob) {
            runCatching {
                confirmEvents(events)
                Logger.tag("Socket-Confirmed").d(events.size.toString())
                for (event in events) {
                    Logger.tag("Socket-Handling").d(event.toString())
                    runCatching { socketHandler.handleEvent(event) }.onFailure {
                        if (it is CancellationException) throw it
                        Logger.e(SocketEventProcessingException(it))
                    }
                    Logger.tag("Socket-Handled-Main").d(event.toString())
                    val iterator: MutableIterator<NotificationEventHandler> = listeners.iterator()
                    while (iterator.hasNext()) {
                        val listener: NotificationEventHandler = iterator.next()
                        launch {
                            try {
                                withTimeout(10000L) {
                                    try {
                                        listener.handle(event)
                                    } catch (exception: TimeoutCancellationException) {
                                        throw exception
                                    } catch (exception: CancellationException) {
                                        iterator.remove()
                                    }
                                }
                            } catch (exception: TimeoutCancellationException) {
                                Logger.e(exception)
                            }
                        }
                    }
                    Logger.tag("Socket-Handled-All").d(event.toString())
                }
            }
        }

    /**
     * Sends every pending id, including ones left unconfirmed by earlier calls, and waits up to 3
     * seconds for the ack; for example, if ids a and b get no ack, the next call with c sends a, b
     * and c, and one ack removes all three.
     */
    private fun confirmEvents(events: List<NotificationEvent>): Job =
        scope.launchLocked(receiptMutex, childJob) {
            pendingReceipts.addAll(events.mapNotNull { it.id })
            val socket: Socket = socketState.filterNotNull().first()
            val deviceRoom: RequestPath? = synchronized(rooms) { rooms[-1L] }
            // Once closeSocket has cleared rooms there is no device room, so no receipt is sent
            // until createSocket stores one again.
            if (pendingReceipts.isNotEmpty() && deviceRoom != null) {
                val sent: List<String> = pendingReceipts.toList()
                val confirmed = withTimeoutOrNull(3000L) {
                    suspendCancellableCoroutine<Boolean> { continuation ->
                        socket.emit(
                            "device_receipt",
                            deviceRoom.toPath(),
                            deviceId,
                            JSONArray(sent),
                            Ack {
                                Logger.tag("Socket-Receipt").d("Confirmed " + sent.joinToString())
                                // Only an ack within the wait removes the ids; every id sent in
                                // this receipt counts as confirmed.
                                continuation.resume(true)
                            }
                        )
                    }
                }
                if (confirmed == true) pendingReceipts.removeAll(sent)
            }
            Logger.tag("Socket-Confirmed").d(events.size.toString())
        }

    /**
     * Clearing rooms drops every chat room, so after the next createSocket only the device and
     * user rooms are subscribed until chats are joined again.
     */
    public fun closeSocket(): Job = scope.launchLocked(eventMutex) {
        // The order matters: mark disconnected, stop pending emits, close the old socket, then
        // drop its receipts, rooms and device id so the next socket starts fresh.
        isConnected.value = false
        childJob.cancelChildren()
        socketState.value?.close()
        socketState.value = null
        pendingReceipts.clear()
        synchronized(rooms) { rooms.clear() }
        Logger.tag("Socket-Connect").d("Closed " + deviceId)
        deviceId = UUID.randomUUID().toString()
    }

    public companion object

    // Subscribes the device room first, then every other known room.
    private class ConnectListener(
        private val socket: Socket,
        private val deviceId: String,
        private val rooms: Map<Long, RequestPath>,
        private val isReconnect: Boolean,
        private val isConnected: MutableStateFlow<Boolean>
    ) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            // Without a device room the connect is ignored and isConnected stays false.
            val deviceRoom: RequestPath = synchronized(rooms) { rooms[-1L] } ?: return
            isConnected.value = true
            socket.emit(
                "device_subscription",
                deviceRoom.toPath(),
                deviceId,
                isReconnect,
                Ack { ackArgs ->
                    Logger.tag("Socket-Connect")
                        .d("Subscribed " + deviceRoom.toPath() + " with " + ackArgs.joinToString())
                }
            )
            // The other rooms are copied inside the lock, so the emits run outside it.
            for ((_, room) in synchronized(rooms) { rooms.filter { it.key != -1L } }) {
                socket.emit("subscribe", room.toPath())
            }
        }
    }
}
