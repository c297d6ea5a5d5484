/*
 * Cold Flow of chat names from source, built on NameMapCollector; a chat without a name produces
 * no value.
 */
package chat.discussion

import com.belbero.model.chat.Chat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class NameFlowMapper(private val source: Flow<Chat>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(NameMapCollector(collector))
    }
}
