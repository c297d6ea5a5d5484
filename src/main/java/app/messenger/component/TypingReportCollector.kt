/*
 * Reports typing over the component's socket client for every emitted markup value, whatever that
 * value contains.
 */
package app.messenger.component

import app.message.task.MarkupContent
import kotlinx.coroutines.flow.FlowCollector

internal class TypingReportCollector(
    private val component: CommonSenderComponent
) : FlowCollector<MarkupContent> {

    override suspend fun emit(value: MarkupContent) {
        this.reportTyping(value)
    }

    internal suspend fun reportTyping(value: MarkupContent) {
        val socketClient = this.component.socketClient
        // The chat id is read again on each emission, so it is never cached here.
        val chatId = this.component.chatParameters.chatId()
        socketClient.reportTyping(chatId)
    }
}
