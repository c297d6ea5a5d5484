/*
 * Emits the attaches list of each MessageContent from the source flow, one emission per upstream
 * value and in the same order, with no filtering.
 */
package app.chat.interaction

import app.attachment.AttachTask
import app.message.task.MessageContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AttachmentFlow(private val source: Flow<MessageContent>) : Flow<List<AttachTask>> {
    override suspend fun collect(collector: FlowCollector<List<AttachTask>>) {
        source.collect {
            collector.emit(it.attaches)
        }
    }
}
