package app.results

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

object ScreenResults {

    /**
     * SupervisorJob keeps one failed emit from cancelling later deliveries.
     */
    private val scope = CoroutineScope(
        Dispatchers.Default + SupervisorJob()
    )

    // pending typed waiters
    private val resultChannels: MutableMap<String, CompletableDeferred<*>> = ConcurrentHashMap()

    // broadcast stream of delivered results
    private val mutableResults = MutableSharedFlow<AttachInfo>()
    val results: SharedFlow<AttachInfo> = mutableResults

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> awaitResult(tag: String): T {
        // computeIfAbsent lets concurrent waiters on one tag share a single deferred. The entry is
        // removed after await, so a later wait starts fresh.
        val deferred = resultChannels.computeIfAbsent(tag) { CompletableDeferred<T>() } as Deferred<T>

        return deferred.await()
            .also { resultChannels.remove(tag) }
    }

    fun deliver(result: AttachInfo) {
        // emit suspends until subscribers take the value; launching keeps deliver non-blocking.
        // With no subscribers, the result is dropped.
        scope.launch {
            mutableResults.emit(result)
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> offerResult(tag: String, value: T): Boolean {
        // True whenever a waiter for tag exists, false otherwise. Offers made before awaitResult
        // are lost.
        return (resultChannels[tag] as? CompletableDeferred<T>)
            ?.complete(value) != null
    }
}
