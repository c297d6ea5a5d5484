/*
 * Emits the attachedMessage key of each MessageContent from the source flow, which may be null,
 * with one emission per upstream value.
 */
package app.chat.interaction

import app.message.task.MessageContent
import app.message.task.MessageKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DraftFlow(private val source: Flow<MessageContent>) : Flow<MessageKey?> {
    override suspend fun collect(collector: FlowCollector<MessageKey?>) {
        source.collect {
            collector.emit(it.attachedMessage)
        }
    }
}
