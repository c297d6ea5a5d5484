package app.messenger.component

import app.message.task.MessageContent
import app.message.task.isScheduledMessage
import kotlinx.coroutines.flow.FlowCollector

// Drops scheduled messages so they do not trigger typing reports
internal class TypingFilterCollector(
    private val delegate: FlowCollector<MessageContent>
) : FlowCollector<MessageContent> {
    /**
     * Runs on the collecting coroutine, so a suspending delegate holds back the source.
     */
    override suspend fun emit(value: MessageContent) {
        if (!value.attachedMessage.isScheduledMessage()) {
            this.delegate.emit(value)
        }
    }
}
