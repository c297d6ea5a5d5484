/*
 * Adapts a stream of counter-list results into single-counter results for a downstream collector.
 * Each result keeps its variant, code and error fields, and only the first counter of the list is
 * carried over.
 */
package com.belbero.repository.chat

import datapoint.Result
import com.belbero.model.chat.ChatCounter
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
internal class CounterByIdMapper<T>(
    private val collector: FlowCollector<Result<ChatCounter?>>
) : FlowCollector<Result<List<ChatCounter>>> {
    /**
     * An empty or null list yields a null counter. For example, Success([a, b]) with message " "
     * becomes Success(a, code, null).
     */
    override suspend fun emit(value: Result<List<ChatCounter>>) {
        // Keeps only the first counter; blank messages are dropped.
        val mapped = when (value) {
            is Result.Success -> Result.Success(
                value.data.firstOrNull(),
                value.code,
                value.message?.takeUnless { it.isBlank() }
            )
            is Result.Error -> Result.Error(
                value.error,
                value.data?.firstOrNull(),
                value.apiErrors,
                value.code,
                value.message?.takeUnless { it.isBlank() }
            )
            is Result.Loading -> Result.Loading(value.data?.firstOrNull())
        }
        // emit suspends until the downstream collector has handled the mapped value, so upstream
        // emissions are paced by it.
        collector.emit(mapped)
    }
}
