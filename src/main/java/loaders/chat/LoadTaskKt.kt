/*
 * Turns a deferred LoadTask into a flow of its values; when getValueOrNull yields the task it
 * serves as the flow itself, otherwise the flow awaits the deferred and then mirrors the task.
 */
package loaders.chat

import coroutines.getValueOrNull
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

fun <T> Deferred<out LoadTask<T>>.asFlow(): Flow<T> {
    return getValueOrNull() ?: flow {
        emitAll(await().data)
    }
}

fun <T> Deferred<out LoadTask<T>?>.asNullableFlow(): Flow<T?> {
    return getValueOrNull() ?: flow {
        // A null task produces a single null emission.
        await()
            ?.let { emitAll(it) }
            ?: emit(null)
    }
}
