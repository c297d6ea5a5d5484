/*
 * Each call re-enables the input, then sets its editing mode and send button from the current
 * message content.
 */
package app.chat.interaction

import app.message.task.MessageContent
import app.message.task.isEditMessage
import app.message.task.isScheduledMessage
import bindings.ViewBinder
import com.belbero.messenger.input.RichMessageInput

internal suspend fun inputStateUpdater(binder: ViewBinder<RichMessageInput>, chatState: MessageContent) {
    binder.view.isEnabled = true

    val edit = chatState.attachedMessage.isEditMessage()
    val scheduled = chatState.attachedMessage.isScheduledMessage()
    // Send is enabled only when there is at least one attachment; text is not checked here.
    val canSendAll = chatState.attaches.isNotEmpty()

    // Scheduled messages share the editing mode used for edits.
    binder.view.setEditing(edit || scheduled)
    binder.view.setSendEnabled(canSendAll)
}
