/*
 * Runs each incoming query on the supplied context and passes its result list downstream, so the
 * query work leaves the collector's context while emission stays on it.
 */
package app.cache.flow

import app.cash.sqldelight.Query
import app.cash.sqldelight.async.coroutines.awaitAsList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class MapToListCollector<T : Any>(
    private val collector: FlowCollector<List<T>>,
    private val context: CoroutineContext
) : FlowCollector<Query<T>> {
    override suspend fun emit(value: Query<T>) {
        val list = withContext(context) { value.awaitAsList() }
        collector.emit(list)
    }
}
