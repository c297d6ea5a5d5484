/*
 * Collector that forwards each chat's name downstream; for a null name it returns early, so
 * nothing is emitted for that chat, not even empty text.
 */
package chat.discussion

import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.FlowCollector

internal class NameMapCollector(
    private val collector: FlowCollector<String>,
) : FlowCollector<Chat> {

    override suspend fun emit(value: Chat) {
        collector.emit(value = value.name ?: return)
    }
}
