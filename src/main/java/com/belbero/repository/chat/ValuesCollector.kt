/*
 * Forwards each map's values to the downstream collector as a new list, in the map's iteration
 * order.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import kotlinx.coroutines.flow.FlowCollector

internal class ValuesCollector(
    private val downstream: FlowCollector<List<ChatPermissions>>,
) : FlowCollector<Map<Long, ChatPermissions>> {
    override suspend fun emit(value: Map<Long, ChatPermissions>) {
        // An empty map is not skipped: it is emitted as an empty list.
        downstream.emit(value.values.toList())
    }
}
