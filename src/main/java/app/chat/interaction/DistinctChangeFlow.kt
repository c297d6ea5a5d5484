/*
 * Collects upstream through DistinctChangeCollector, which stores each value that differs from the
 * chat's draft and only then passes it to the given collector.
 */
package app.chat.interaction

import app.message.task.MarkupContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DistinctChangeFlow(
    private val upstream: Flow<MarkupContent>,
    private val chat: ChatViewModel
) {

    suspend operator fun invoke(collector: FlowCollector<MarkupContent>) =
        upstream.collect(DistinctChangeCollector(collector, chat))
}
