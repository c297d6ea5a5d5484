/*
 * Tracks which users are online as a set of signed ids, where a positive id means online and a
 * negated id means offline. Presence comes from a batched "friends/presence" request and from
 * direct calls to update(userId, isOnline). Both feed expiryTimes, which a loop that ticks every
 * second folds into onlineIds once each entry's time is due. Observers read onlineIds through
 * isOnline or online(). The ids that online() collectors watch are what refresh() re-requests. A
 * mutex guards the two maps and the read-modify-write of onlineIds.
 */
package com.belbero.socket

import android.os.SystemClock
import datapoint.NetworkConnectivity
import datapoint.Result
import datapoint.dataPointList
import datapoint.consumeAfterMillis
import datapoint.consumeImmediately
import datapoint.retryWhenNetwork
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import com.belbero.model.DataEnvelope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.store.IdTokenStore
import app.store.latestId
import java.util.LinkedHashMap
import java.util.UUID
import request.dsl.addHeaderList

class OnlineProvider: KoinComponent {

    private val session: IdTokenStore by inject()
    private val api: HttpClient by inject()
    private val workspace: NetworkConnectivity by inject()

    /**
     * A getter, so every access reads the store again and follows any change of the signed-in id.
     */
    private val currentUserId get() = session.latestId()

    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling the others, including the
     * tick loop.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val mutex = Mutex()

    // Known presence: a positive id means online, a negated id means offline.
    private val onlineIds = MutableStateFlow(setOf(currentUserId))

    // Pending presence changes keyed by signed id, applied once the elapsed-realtime value is reached.
    private val expiryTimes = LinkedHashMap<Long, Long>()

    // User ids currently observed through online(), keyed by subscription.
    private val uuidUserIds = LinkedHashMap<UUID, Long>()

    /**
     * Feeds the data point's "workspace_change" cancel rule; clearAndSetNew emits on it.
     */
    private val workspaceChanges = MutableSharedFlow<Boolean>()

    private val presenceDataPoint = dataPointList(api) {
        // An empty id list returns an empty list without sending a request; otherwise the ids are
        // deduplicated and sent as an "ids[]" header list.
        setLoader { ids, apiClient ->
            if (ids.isEmpty()) emptyList()
            else {
                val response = apiClient.get("friends/presence") {
                    addHeaderList(
                        "ids[]", ids.toSet()
                    )
                }
                // A non-2xx status becomes a ResponseException, so it reaches the data point as a
                // failure rather than as parsed data.
                if (!response.status.isSuccess())
                    throw ResponseException(response, response.request.url.toString())
                response.body<DataEnvelope<List<OnlineStatus>>>().data
            }
        }
        consumeAfterMillis(2000)
        retryWhenNetwork(workspace)
        cancel("workspace_change") { workspaceChanges }
        // Drops any returned status whose user id was not requested.
        setInterceptData { ids, data -> data.filter { it.userId in ids } }
        // Successful loads go through update(requestedIds, result), which also marks requested ids
        // that are missing from the response as offline.
        setOnSuccess { ids, result ->
            update(ids, result.value)
        }
    }

    /**
     * After a one-second delay, tick() runs once per second for as long as the scope lives.
     */
    init {
        scope.launch {
            delay(1000)
            while (true) {
                tick()
                delay(1000)
            }
        }
    }

    /**
     * Applies every due entry of expiryTimes to onlineIds. For example, with {-7: t+5000}, at
     * t+5000 the entry is removed and 7 is swapped for -7; before that time, 7 stays.
     */
    private suspend fun tick() {
        mutex.withLock {
            val nowElapsed = SystemClock.elapsedRealtime()
            val nextSet = onlineIds.value.toMutableSet()
            val it = expiryTimes.iterator()
            while (it.hasNext()) {
                val (key, nextEvent) = it.next()
                if (nowElapsed >= nextEvent) {
                    it.remove()
                    nextSet.remove(-key)
                    nextSet.add(key)
                }
            }
            // The current user is re-added on every tick, so it is always present as online.
            nextSet.add(currentUserId)
            onlineIds.value = nextSet
        }
    }

    /**
     * Schedules each reported status at the current time and then calls tick(), so the result
     * shows at once. For example, requesting [3,4] and getting back only 3 as online schedules 3
     * and -4.
     */
    private suspend fun update(requestedIds: List<Long>, result: List<OnlineStatus>) {
        mutex.withLock {
            val processedSet = requestedIds.toMutableSet()
            val now = SystemClock.elapsedRealtime()
            for (v in result) {
                processedSet.remove(v.userId)
                val dpId = if (v.status == OnlineStatus.Status.ONLINE) v.userId else -v.userId
                // Removing the opposite-signed key first leaves at most one pending entry per
                // user, so the latest report wins.
                expiryTimes.remove(-dpId)
                expiryTimes[dpId] = now
            }
            // Requested ids missing from the response are treated as offline.
            for (id in processedSet) {
                expiryTimes.remove(id)
                expiryTimes[-id] = now
            }
        }
        tick()
    }

    @Serializable
    private class OnlineStatus(
        @SerialName("id") val userId: Long,
        @SerialName("status") val status: Status,
    ) {
        @Serializable
        enum class Status {
            @SerialName("online")
            ONLINE,

            @SerialName("offline")
            OFFLINE,
        }
    }

    /**
     * Re-requests presence for every id that online() collectors currently watch, with duplicates
     * removed.
     */
    fun refresh() {
        scope.launch {
            val cachedIds = mutex.withLock {
                uuidUserIds.values.toSet().toList()
            }
            // Clearing known presence first makes active online() collectors see their user as
            // unknown and fetch it again.
            onlineIds.value = setOf(currentUserId)
            presenceDataPoint.asResult(cachedIds)
        }
    }

    suspend fun update(
        userId: Long,
        isOnline: Boolean
    ) {
        // The current user is never scheduled; tick() always keeps it online.
        if (userId == currentUserId) return
        val dpId = if (isOnline) userId else -userId
        mutex.withLock {
            expiryTimes.remove(-dpId)
            // Going online is applied on the next tick, while going offline waits 5000 ms. A call
            // for online within that window deletes the pending offline entry, so the user never
            // shows as offline.
            expiryTimes[dpId] = SystemClock.elapsedRealtime() + if (isOnline) 0 else 5000
        }
    }

    fun clearAndSetNew() {
        scope.launch {
            // Emitting on workspaceChanges triggers the data point's cancel rule before the local
            // state is cleared.
            workspaceChanges.emit(true)
            workspaceChanges.emit(false)
            mutex.withLock {
                expiryTimes.clear()
                uuidUserIds.clear()
                onlineIds.value = setOf(currentUserId)
            }
        }
    }

    fun isOnline(userId: Long): Boolean? {
        if (userId == currentUserId) return true
        // Returns null when neither sign of the id is present, meaning presence is not known yet.
        return onlineIds.value.find { it == userId || it == -userId }?.let { it > 0 }
    }

    fun online(userId: Long): Flow<Boolean> {
        if (userId == currentUserId)
            return flowOf(true)
        val uuid = UUID.randomUUID()
        // Registering in onStart, under the mutex, makes the id visible to refresh() only while it
        // is being collected.
        val flow = onlineIds.onStart {
            mutex.withLock {
                uuidUserIds[uuid] = userId
            }
        }
        return flow {
            flow.collect {
                when {
                    it.contains(userId) -> {
                        emit(true)
                    }
                    it.contains(-userId) -> {
                        emit(false)
                    }
                    else -> {
                        // An unknown id triggers a fetch. A failed result emits nothing for this
                        // set, and an empty success counts as offline.
                        val result = presenceDataPoint.asResult(listOf(userId))
                        if (result is Result.Success) {
                            emit(
                                (result.value.firstOrNull()?.status ?: OnlineStatus.Status.OFFLINE) == OnlineStatus.Status.ONLINE
                            )
                        }
                    }
                }
            }
        }.onCompletion {
            // Unregisters the subscription when collection ends for any reason.
            mutex.withLock {
                uuidUserIds.remove(uuid)
            }
        }
    }

    fun preload(list: List<Long>) {
        scope.launch {
            val filteredIds = list.filter { it != currentUserId }
            if (filteredIds.isNotEmpty()) {
                // Loads the ids right away instead of waiting for the data point's usual consume
                // delay.
                presenceDataPoint.asResult(filteredIds) { consumeImmediately() }
            }
        }
    }

    companion object
}
