/*
 * Forwards the payload of each result to a downstream counter collector and discards results that
 * have none.
 */
package app.messenger.component

import com.belbero.model.chat.ChatCounter
import datapoint.Result
import kotlinx.coroutines.flow.FlowCollector

/** Передаёт дальше только непустые данные из результатов. */
class MapNotNullCollector(
    private val collector: FlowCollector<ChatCounter>,
) : FlowCollector<Result<ChatCounter>> {
    override suspend fun emit(value: Result<ChatCounter>) {
        // A null data value is skipped without emitting or failing, so the downstream collector
        // only ever sees non-null counters.
        value.data?.let { collector.emit(it) }
    }
}
