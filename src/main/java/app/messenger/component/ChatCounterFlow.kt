/*
 * Adapts a flow of results into a flow of chat counters by wrapping each downstream collector so
 * that results without data are dropped.
 */
package app.messenger.component

import com.belbero.model.chat.ChatCounter
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Поток счётчика чата, пропускающий результаты без данных. */
class ChatCounterFlow(
    private val source: Flow<Result<ChatCounter>>,
) : Flow<ChatCounter> {
    override suspend fun collect(collector: FlowCollector<ChatCounter>) {
        // Each call collects source again, so every collector gets its own upstream collection.
        source.collect(MapNotNullCollector(collector))
    }
}
