/*
 * Keeps only counters whose id is in ids, in the counters' order.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.ChatCounter

internal fun ChatCountersFilter(
    ids: List<Long>,
    counters: List<ChatCounter>
): List<ChatCounter> = counters
    .filter { ids.contains(it.id) }
