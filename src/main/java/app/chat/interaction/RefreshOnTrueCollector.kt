/*
 * Reloads the chat's scheduled data for each true value emitted, while false values are ignored.
 */
package app.chat.interaction

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshOnTrueCollector(
    private val chat: ChatViewModel
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) chat.loadScheduledData()
    }

}
