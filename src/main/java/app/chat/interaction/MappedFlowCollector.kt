/*
 * Adapts a MarkupContent collector to accept MessageContent, emitting each incoming value's
 * markupContent downstream and suspending until that downstream emit returns.
 */
package app.chat.interaction

import app.message.task.MarkupContent
import app.message.task.MessageContent
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlowCollector(
    private val collector: FlowCollector<MarkupContent>
) : FlowCollector<MessageContent> {

    override suspend fun emit(value: MessageContent) = collector.emit(value.markupContent)

}
