/*
 * Refreshes the draft, emits its resulting action, or NoOpAction when refreshDraft returns null,
 * then reloads the scheduled data.
 */
package app.chat.interaction

import actions2.NoOpAction
import kotlinx.coroutines.CoroutineScope

internal class DeleteScheduledCoroutine(
    private val chat: ChatViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val action = chat.refreshDraft() ?: NoOpAction
        chat.getActions().emit(action)
        chat.loadScheduledData()
    }

}
