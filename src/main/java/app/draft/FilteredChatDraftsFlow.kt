package app.draft

import com.belbero.draft.ChatToDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] implementation that filters [ChatToDraft] maps from the [upstream] flow.
 * It passes the provided [ids] list to a [SizeMatchingFilter] so that only maps
 * holding an entry for every requested ID are emitted.
 *
 * @param upstream The source flow emitting maps of chat drafts.
 * @param ids The list of requested IDs used for the size check.
 */
internal class FilteredChatDraftsFlow(
    private val upstream: Flow<Map<Long, ChatToDraft>>,
    private val ids: List<Long>
) : Flow<Map<Long, ChatToDraft>> {

    /**
     * Collects values from the upstream [Flow] and applies additional filtering
     * based on the [SizeMatchingFilter] logic.
     *
     * @param collector The final collector receiving the filtered map.
     */
    override suspend fun collect(
        collector: FlowCollector<Map<Long, ChatToDraft>>
    ) {
        // A fresh SizeMatchingFilter wraps each collector, so every collection checks against the
        // same ids and keeps no state between collections.
        upstream.collect(
            collector = SizeMatchingFilter(
                downstream = collector,
                ids = ids,
            )
        )
    }
}
