/*
 * Turns a flow of permission maps into a flow of lists by collecting source through a
 * ValuesCollector, which emits one list per map.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PermissionsValuesFlow(
    private val source: Flow<Map<Long, ChatPermissions>>,
) : Flow<List<ChatPermissions>> {
    override suspend fun collect(collector: FlowCollector<List<ChatPermissions>>) {
        source.collect(ValuesCollector(collector))
    }
}
