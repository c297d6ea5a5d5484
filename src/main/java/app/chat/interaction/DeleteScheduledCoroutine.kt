package app.chat.interaction

import kotlinx.coroutines.CoroutineScope

internal class DeleteScheduledCoroutine(
    private val chat: ChatViewModel
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // The action is built before refresh, reflecting state before reloading.
        val action = chat.prepareDeleteAction()
        chat.actions.emit(action)
        chat.refresh()
    }

}
