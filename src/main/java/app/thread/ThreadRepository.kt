/*
 * Loads chat threads and their chats from the HTTP API and keeps threads in an in-memory cache
 * keyed by id. A data point built at construction loads one thread by id, registers an extra fetch
 * that reads the cache, and writes each successful load back through accept. byIdFlow streams one
 * thread and uses socket events to trigger reloads until the first success. The other methods send
 * single requests for unread counters, thread creation, chats per thread and paged extended
 * threads, all through the fetch helper, which turns non-success statuses into exceptions.
 */
package app.thread

import app.cache2.LongKeyCache
import app.cache.getOrLoad
import app.collect.SuspendConsumer
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ParentEntityType
import com.belbero.model.thread.ChatThreadsResponse
import com.belbero.model.thread.ExtendedThread
import com.belbero.model.thread.Thread
import com.belbero.model.thread.ThreadsReadStatus
import com.belbero.repository.chat.ChatRepository
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.registerWhenConnected
import datapoint.DataPoint
import datapoint.Result
import datapoint.applyRetryDelay
import datapoint.dataPoint
import datapoint.fetchSuspend
import datapoint.suspendRequest
import request.dsl.addObjectParam
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.client.statement.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import app.store.IdTokenStore
import app.store.latestId

/**
 * As a SuspendConsumer, any thread passed to accept is stored in the thread cache, which is how
 * every successful load or creation ends up cached.
 */
class ThreadRepository : KoinComponent, SuspendConsumer<Thread> {

    private val chatRepository: ChatRepository by inject()
    private val apiClient: HttpClient by inject()
    private val socketClient: SocketClient by inject()
    private val dataStore: IdTokenStore by inject()
    /**
     * Both caches are resolved by a Koin qualifier built from the model's simple class name, so
     * they must be registered under that same name.
     */
    private val threadCache: LongKeyCache<Thread> by inject(named(Thread::class.simpleName.orEmpty()))
    private val chatCache: LongKeyCache<Chat> by inject(named(Chat::class.simpleName.orEmpty()))

    private val threadDataPoint: ThreadDataPoint = dataPoint(apiClient) {
        // The loader ignores its second argument and unwraps the envelope, returning only its
        // data.
        setLoader { threadId, _ ->
            apiClient.fetch<DataEnvelope<Thread>> {
                url("threads/${threadId}")
                method = HttpMethod.Get
            }.data
        }
        // Every successful load goes to accept, so the cache always holds the most recently loaded
        // version of a thread.
        setOnSuccess { _, result ->
            accept(result.value)
        }

        // On a cache miss flowOf(null) passes through filterNotNull and becomes an empty flow, so
        // this fetch emits only when a cached thread exists.
        addFetch(CACHE_IN_MEMORY_BY_ID, true) { id ->
            flowOf(threadCache.get(id)).filterNotNull()
        }
    }

    fun getThreadDataPoint(): ThreadDataPoint = threadDataPoint

    suspend fun hasUnread(): Boolean {
        val response = fetchSuspend {
            apiClient.fetch<DataEnvelope<ThreadsReadStatus>> {
                url("counters")
                parameter("type", "thread")
                method = HttpMethod.Get
            }
        }

        // Any non-Success result returns false instead of an error. A flag of true or a count
        // above zero means unread; a null flag with a count of 3 gives true, and a null data
        // object gives false.
        val data = (response as? Result.Success)?.value ?: return false
        return data.data?.hasUnreadThreads == true ||
                data.data?.unreadThreadsCount?.let { it > 0 } ?: false
    }

    override suspend fun accept(model: Thread) {
        threadCache.put(model.id, model)
    }

    fun byIdFlow(threadId: Long): Flow<Result<Thread>> {
        // Set once the thread has loaded; socket events then no longer trigger a reload.
        var mustCancel = false
        return threadDataPoint
            .asFlow(threadId) {
                registerWhenConnected(socketClient)

                val membersEventClass = MembersEvent::class
                addCancel("on_socket_event_" + membersEventClass.simpleName + "}") {
                    // The channel flow turns socket events into Unit signals for the data point,
                    // sending only for MEMBERS_ADDED events whose member ids contain the value of
                    // dataStore.latestId().
                    channelFlow {
                        socketClient.collectEvents(object : NotificationEventHandler {
                            override suspend fun handle(event: NotificationEvent) {
                                if (membersEventClass.isInstance(event)) {
                                    val membersEvent = event as MembersEvent
                                    if (!mustCancel && membersEvent.key == EventKey.MEMBERS_ADDED &&
                                        membersEvent.memberIds.contains(dataStore.latestId())
                                    ) {
                                        send(Unit)
                                    }
                                }
                            }
                        })
                    }
                }

                val groupsEventClass = GroupsEvent::class
                addCancel("on_socket_event_" + groupsEventClass.simpleName + "}") {
                    channelFlow {
                        socketClient.collectEvents(object : NotificationEventHandler {
                            override suspend fun handle(event: NotificationEvent) {
                                if (groupsEventClass.isInstance(event)) {
                                    val groupsEvent = event as GroupsEvent
                                    // Any GROUPS_ADDED event sends a signal, with no check of
                                    // which group was added.
                                    if (!mustCancel && groupsEvent.key == EventKey.GROUPS_ADDED) {
                                        send(Unit)
                                    }
                                }
                            }
                        })
                    }
                }
            }
            .onEach { if (it is Result.Success) mustCancel = true }
    }

    suspend fun fetchOrLoadById(threadId: Long): Result<Thread> {
        // getOrLoad returns the cached thread when one is present and otherwise awaits the data
        // point's result for that id.
        return threadCache.getOrLoad(threadId) { id -> threadDataPoint.asResult(id) }
    }

    fun chats(threadIds: List<Long>): Flow<List<Chat>> = flow {
        // Ids of -1 are dropped and the set removes duplicates; if nothing is left, the flow
        // completes without emitting.
        val ids = threadIds.filter { it != -1L }.toSet()
        if (ids.isEmpty()) return@flow

        // Cached chats whose parent is one of the requested threads are emitted first, and only
        // when at least one matches, so a caller may receive a cached list and then a fresh one.
        chatCache.getAll()
            .filter { (_, chat) ->
                chat.parentEntityType == ParentEntityType.THREAD
                        && chat.parentEntityId in ids
            }.takeIf { it.isNotEmpty() }?.also { emit(it.values.toList()) }

        val result = suspendRequest({
            apiClient.fetch<ChatThreadsResponse> {
                url("chats")
                url.parameters.addObjectParam("thread_ids[]", ids)
                method = HttpMethod.Get
            }.chats
        }) {
            // Fresh chats are stored through chatRepository.cacheChats before they are emitted.
            setOnSuccess { chatRepository.cacheChats(it.value) }
            applyRetryDelay()
        }

        // A failed request or an empty list emits nothing further, so the cached list, if any,
        // stays the last value.
        if (result is Result.Success && result.value.isNotEmpty()) {
            emit(result.value)
        }
    }

    /**
     * Sends a PATCH to the message's thread endpoint and caches the returned thread through accept
     * on success.
     */
    suspend fun createThread(messageId: Long): Result<Thread> = suspendRequest({
        apiClient.fetch<DataEnvelope<Thread>> {
            url("messages/$messageId/thread")
            method = HttpMethod.Patch
        }.data
    }) {
        setOnSuccess { accept(it.value) }
        applyRetryDelay()
    }

    suspend fun extended(
        limit: Int,
        unreadOnly: Boolean = false,
        lastThreadId: Long = -1L,
        lastThreadCreatedAt: DateTime? = null
    ): Result<List<ExtendedThread>> {
        return fetchSuspend {
            apiClient.fetch<DataEnvelope<List<ExtendedThread>>> {
                url("extended_threads")
                // The cursor is sent only when the id is positive and a timestamp is given. For
                // example, lastThreadId 0 with a timestamp sends no cursor, so the first page is
                // requested.
                if (lastThreadId > 0 && lastThreadCreatedAt != null) {
                    parameter("cursor[id]", lastThreadId)
                    // The DateTime is sent in its toString form.
                    parameter("cursor[updated_at]", lastThreadCreatedAt.toString())
                }
                parameter("limit", limit)
                if (unreadOnly) parameter("unread", true)
                method = HttpMethod.Get
            }.data
        }
    }

    companion object {
        /**
         * Name under which the cache-backed fetch is registered on the thread data point.
         */
        private const val CACHE_IN_MEMORY_BY_ID = "in_memory_by_id"
    }

}

private typealias ThreadDataPoint = DataPoint<Long, Thread>

// Executes the request, throws on a non-success status and reads the body as T.
private suspend inline fun <reified T> HttpClient.fetch(block: HttpRequestBuilder.() -> Unit): T {
    val response = prepareRequest(block).execute()
    if (!response.status.isSuccess()) {
        // The request URL becomes the exception's message, so a failed status reaches the caller
        // as a thrown error instead of a parsed body.
        throw ResponseException(response, response.request.url.toString())
    }
    return response.body()
}
