/*
 * Presents a MessageContent flow as a MarkupContent flow by wrapping each collector in
 * MappedFlowCollector, which emits every value's markupContent in place of the value.
 */
package app.chat.interaction

import app.message.task.MarkupContent
import app.message.task.MessageContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MappedFlow(
    private val upstream: Flow<MessageContent>
) : Flow<MarkupContent> {

    override suspend fun collect(collector: FlowCollector<MarkupContent>) = upstream.collect(
        MappedFlowCollector(collector)
    )

}
