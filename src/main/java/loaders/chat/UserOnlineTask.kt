/*
 * Exposes one user's online status as a SharedFlow that replays the last known value. It then
 * forwards a live flow that is supplied later through updateOnline, and collectors suspend until
 * that flow arrives.
 */
package loaders.chat

import kotlinx.atomicfu.atomic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow
import java.util.concurrent.CancellationException

class UserOnlineTask(
    private val userId: Long,
) : SharedFlow<Boolean> {

    private val onlineState = atomic<Boolean?>(null)
    private val onlineFlow = CompletableDeferred<Flow<Boolean>>()

    /**
     * Sets the cached value on every call, but only the first call's flow is kept, because the
     * deferred completes once.
     */
    fun updateOnline(current: Boolean?, online: Flow<Boolean>) {
        onlineValue = current
        onlineFlow.complete(online)
    }

    override val replayCache: List<Boolean>
        get() = onlineValue?.let { listOf(it) } ?: emptyList()

    var onlineValue: Boolean? by onlineState::value

    @Suppress("OPT_IN_USAGE")
    override suspend fun collect(collector: FlowCollector<Boolean>): Nothing {
        onlineValue?.let { collector.emit(it) }
        onlineFlow.await().collect {
            collector.emit(it)
            onlineValue = it
        }
        // Reached only when the supplied flow ends, since collect must return Nothing.
        throw CancellationException()
    }

    val isOnline: Boolean get() = onlineFlow.isCompleted
}
