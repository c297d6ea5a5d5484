package app.draft

import com.belbero.draft.ChatToDraft
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom [FlowCollector] that filters emissions based on the size of the input map.
 * It only passes the map through to the [downstream] collector if the map contains
 * as many entries as there are IDs in the [ids] list.
 *
 * @param downstream The next collector in the flow chain.
 * @param ids The list of IDs used to determine the expected map size.
 */
internal class SizeMatchingFilter(
    private val downstream: FlowCollector<Map<Long, ChatToDraft>>,
    private val ids: List<Long>
) : FlowCollector<Map<Long, ChatToDraft>> {

    /**
     * Receives a value from the upstream flow and forwards it to the next
     * collector if the map size matches the expected ID count.
     */
    override suspend fun emit(value: Map<Long, ChatToDraft>) {
        // Only the count is compared, not the keys. With ids [1, 2, 3], any 3-entry map passes and
        // a 2-entry map is dropped. Duplicate ids raise the count, so [1, 1] expects 2 entries.
        if (value.size == ids.size) {
            downstream.emit(value)
        }
    }
}
