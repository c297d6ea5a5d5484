/*
 * Turns a query into a flow that re-emits the same query object each time its listener fires, and
 * maps a flow of queries to a flow of result lists run on a given context.
 */
package app.cache.flow

import app.cash.sqldelight.Query
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.CONFLATED
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

fun <T : Any> Flow<Query<T>>.mapToList(context: CoroutineContext): Flow<List<T>> {
    return object : Flow<List<T>> {
        override suspend fun collect(collector: FlowCollector<List<T>>) {
            this@mapToList.collect(MapToListCollector(collector, context))
        }
    }
}

fun <T : Any> Query<T>.asFlow(): Flow<Query<T>> {
    return flow {
        // The conflated channel holds at most one pending signal, so changes arriving during a
        // slow emit collapse into a single re-query; the initial send triggers the first emission
        // at once.
        val channel = Channel<Unit>(CONFLATED)
        channel.trySend(Unit)
        val listener = Query.Listener { channel.trySend(Unit) }
        addListener(listener)

        try {
            for (item in channel) {
                emit(this@asFlow)
            }
        } finally {
            // Runs when collection completes or is cancelled, so the listener is not left
            // attached.
            removeListener(listener)
        }
    }
}
