/*
 * Adapts a flow of counter-list results into a flow of results that each hold a single, possibly
 * null, counter.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatCounter
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CounterByIdFlow(
    private val source: Flow<Result<List<ChatCounter>>>,
) : Flow<Result<ChatCounter?>> {

    override suspend fun collect(collector: FlowCollector<Result<ChatCounter?>>) {
        // The source is collected only when this flow is collected, once for each collector.
        source.collect(CounterByIdMapper<ChatCounter>(collector))
    }

}
