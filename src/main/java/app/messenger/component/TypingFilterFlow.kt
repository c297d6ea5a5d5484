/*
 * Each collect wraps the downstream collector in a TypingFilterCollector and collects the source,
 * so scheduled messages never reach downstream collectors.
 */
package app.messenger.component

import app.message.task.MessageContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TypingFilterFlow(
    private val source: Flow<MessageContent>
) : Flow<MessageContent> {
    override suspend fun collect(collector: FlowCollector<MessageContent>) {
        this.source.collect(
            collector = TypingFilterCollector(collector)
        )
    }
}
