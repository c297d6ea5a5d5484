/*
 * Keeps the most recent loaded value in a one-slot replay shared flow, so callers can read it
 * synchronously or collect it, since the class is that flow by delegation.
 */
package loaders.chat

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first

open class LoadTask<T>(
    val data: MutableSharedFlow<T> = MutableSharedFlow(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    ),
) : SharedFlow<T> by data {

    suspend fun awaitFirst(): T = data.first()

    open fun setData(value: T) {
        // tryEmit does not suspend here: with DROP_OLDEST a full buffer evicts the old value, so
        // the new one replaces it.
        data.tryEmit(value)
    }

    fun hasData() = data.replayCache.isNotEmpty()

    fun update(block: (T) -> T) {
        setData(block(currentValue))
    }

    /**
     * Throws NoSuchElementException before the first setData, and so does update; check hasData or
     * use value instead.
     */
    val currentValue: T get() = data.replayCache.last()

    /** The latest value, or null before the first one. */
    val value: T? get() = data.replayCache.lastOrNull()
}
