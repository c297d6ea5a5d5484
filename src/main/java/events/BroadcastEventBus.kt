/*
 * Broadcasts events to every current collector through a shared flow with no replay and an
 * unbounded extra buffer, so emitting never suspends and events sent while nobody collects are
 * dropped.
 */
package events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * An event bus which produces asynchronous event messages which allow one-to-many collection.
 */
internal class BroadcastEventBus<T> : EventBus<T> {

    // region Variables

    private val eventChannel = MutableSharedFlow<T>(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * A read-only view, so collectors cannot emit through it.
     */
    override val events: SharedFlow<T> = eventChannel.asSharedFlow()

    // endregion

    fun postEvent(event: T, scope: CoroutineScope): Job {
        // The returned Job lets the caller cancel or join the send.
        return scope.launch { emitEvent(event) }
    }

    suspend fun emitEvent(event: T) {
        eventChannel.emit(event)
    }

    suspend fun postEvents(eventsToPost: Collection<T>) {
        eventsToPost.forEach { event ->
            eventChannel.emit(event)
        }
    }

    fun readOnly(): EventBus<T> = this

    fun tryPostEvent(event: T) {
        eventChannel.tryEmit(event)
    }

}
