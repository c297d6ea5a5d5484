package app.chat.interaction

import app.message.task.MarkupContent
import kotlinx.coroutines.flow.FlowCollector

internal class DistinctChangeCollector(
    private val collector: FlowCollector<MarkupContent>,
    private val chat: ChatViewModel
) : FlowCollector<MarkupContent> {

    // Passes a value on only when its content or markup differs from the stored draft
    override suspend fun emit(value: MarkupContent) {
        if (value.content != chat.draft.content || value.markup != chat.draft.markup) {
            // The draft is stored before forwarding, so a downstream failure still leaves this
            // value as the comparison base.
            chat.draft = value
            collector.emit(value)
        }
    }

}
