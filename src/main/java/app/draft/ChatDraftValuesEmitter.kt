package app.draft

import com.belbero.draft.ChatToDraft
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that transforms emitted maps of chat drafts into lists of values
 * and forwards them to the [downstream] collector.
 *
 * @param downstream The final [FlowCollector] that receives the list of chat drafts.
 */
internal class ChatDraftValuesEmitter(
    private val downstream: FlowCollector<List<ChatToDraft>>
) : FlowCollector<Map<Long, ChatToDraft>> {

    /**
     * Receives a value from the upstream flow and forwards its values as a list
     * to the next downstream collector.
     */
    override suspend fun emit(value: Map<Long, ChatToDraft>) {
        // Map keys are discarded, and list order follows the map's iteration order. An empty map
        // emits an empty list.
        downstream.emit(value.values.toList())
    }
}
