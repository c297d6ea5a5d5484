/*
 * Removes the draft with the given id, then emits EditScheduledAction on the chat's action flow.
 */
package app.chat.interaction

import kotlinx.coroutines.CoroutineScope

internal class EditScheduledCoroutine(
    private val chat: ChatViewModel,
    private val id: Long
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        chat.removeDraft(id)
        chat.actions.emit(EditScheduledAction)
    }

}
