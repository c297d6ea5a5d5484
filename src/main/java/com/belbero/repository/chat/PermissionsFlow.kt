/*
 * Turns a stream of permission-list results into a stream of single-chat permission results. Each
 * collection of this flow collects the source once, through a private collector that maps every
 * value and forwards it downstream.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PermissionsFlow(
    private val source: Flow<Result<List<ChatPermissions>>>,
    private val chatId: Long,
) : Flow<Result<ChatPermissions>> {

    override suspend fun collect(collector: FlowCollector<Result<ChatPermissions>>) {
        source.collect(PermissionsMapper(collector, chatId))
    }

    private class PermissionsMapper<T>(
        private val collector: FlowCollector<Result<ChatPermissions>>,
        private val chatId: Long,
    ) : FlowCollector<T> {

        /**
         * Example: Success([]) becomes Success with ChatPermissions(chatId, []), while Error or
         * Loading with null data keeps null, and only a present list, even an empty one, gets the
         * fallback.
         */
        override suspend fun emit(value: T) {
            // The cast is unchecked; it holds because the mapper is built only in collect, around
            // the source, whose values are permission-list results.
            val result = value as Result<List<ChatPermissions>>
            // Keeps only the first permission set (an empty one for the chat if none),
            // and turns blank messages into null
            val mapped: Result<ChatPermissions> = when (result) {
                is Result.Success -> Result.Success(
                    result.data.firstOrNull() ?: ChatPermissions(chatId = chatId, permissions = emptyList()),
                    result.code,
                    result.message?.takeUnless { it.isBlank() },
                )
                is Result.Error -> Result.Error(
                    result.error,
                    result.data?.let { it.firstOrNull() ?: ChatPermissions(chatId = chatId, permissions = emptyList()) },
                    result.apiErrors,
                    result.code,
                    result.message?.takeUnless { it.isBlank() },
                )
                is Result.Loading -> Result.Loading(
                    result.data?.let { it.firstOrNull() ?: ChatPermissions(chatId = chatId, permissions = emptyList()) },
                )
            }
            collector.emit(mapped)
        }
    }
}
