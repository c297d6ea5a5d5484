package com.belbero.repository.chat

import com.belbero.model.chat.ChatPermissions
import kotlinx.coroutines.flow.FlowCollector

/**
 * Compares counts only: a map of the right size but with different keys still passes.
 */
internal class PermissionsFilterCollector(
    private val downstream: FlowCollector<Map<Long, ChatPermissions>>,
    private val ids: List<Long>,
) : FlowCollector<Map<Long, ChatPermissions>> {
    override suspend fun emit(value: Map<Long, ChatPermissions>) {
        // Only pass maps on once every requested id is present
        if (value.size == ids.size) {
            downstream.emit(value)
        }
    }
}
