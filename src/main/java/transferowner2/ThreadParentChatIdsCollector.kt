/*
 * Adds the id of every chat in each emitted batch to the shared set, which ThreadParentChatLoader
 * checks afterwards.
 */
package transferowner2

import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.FlowCollector

class ThreadParentChatIdsCollector(
    private val loaded: MutableSet<Long>
) : FlowCollector<List<Chat>> {
    override suspend fun emit(value: List<Chat>) {
        loaded.addAll(value.map { it.id })
    }
}
