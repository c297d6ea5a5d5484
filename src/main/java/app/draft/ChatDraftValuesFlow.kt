package app.draft

import com.belbero.draft.ChatToDraft
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] implementation that transforms a source flow of [ChatToDraft] maps
 * into a flow of [ChatToDraft] lists using a [ChatDraftValuesEmitter].
 *
 * @param delegate The upstream [Flow] emitting maps of chat drafts.
 */
internal class ChatDraftValuesFlow(
    private val delegate: Flow<Map<Long, ChatToDraft>>
) : Flow<List<ChatToDraft>> {

    /**
     * Collects values from the original map-based flow, converts them to a list,
     * and forwards them to the provided [collector].
     *
     * @param collector The downstream collector that receives the list of drafts.
     */
    override suspend fun collect(
        collector: FlowCollector<List<ChatToDraft>>
    ) {
        // A new emitter is made for each collect. Every upstream map becomes exactly one list
        // emission, with no filtering or buffering.
        delegate.collect(ChatDraftValuesEmitter(collector))
    }
}
