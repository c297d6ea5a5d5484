/*
 * Wraps a flow of chatId-to-permissions maps so that a collector sees only maps whose size equals
 * the number of requested ids.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionsMapFlow(
    private val source: Flow<Map<Long, ChatPermissions>>,
    private val ids: List<Long>,
) : Flow<Map<Long, ChatPermissions>> {
    override suspend fun collect(collector: FlowCollector<Map<Long, ChatPermissions>>) {
        // Each collect starts a fresh collection of source and routes it through the size check.
        source.collect(PermissionsFilterCollector(collector, ids))
    }
}
