/*
 * Collects chat content and saves it as a draft through the component's drafts store; emit only
 * forwards to emitState, which module code can also call directly.
 */
package app.messenger.component

import app.message.task.MessageContent
import app.message.task.isEditMessage
import app.message.task.isScheduledMessage
import kotlinx.coroutines.flow.FlowCollector

internal class ChatStateCollector(
    private val component: CommonSenderComponent
) : FlowCollector<MessageContent> {

    override suspend fun emit(value: MessageContent) {
        this.emitState(value)
    }

    internal suspend fun emitState(value: MessageContent) {
        // Empty content, edits and scheduled messages are never saved as drafts.
        if (value != MessageContent.empty &&
            !value.attachedMessage.isEditMessage() &&
            !value.attachedMessage.isScheduledMessage()
        ) {
            this.component.draftsStore.saveDraft(value)
        }
    }
}
