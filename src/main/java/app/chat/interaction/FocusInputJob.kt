/*
 * Waits until the screen's input-ready state first emits true, then hides the keyboard of the
 * input's text field once.
 */
package app.chat.interaction

import bindings.ViewBinder
import co.quateto.messenger.ChatScreen
import com.belbero.messenger.input.RichMessageInput
import kotlinx.coroutines.flow.first
import ui.view.hideKeyboard

internal suspend fun focusInputJob(chatScreen: ChatScreen, binder: ViewBinder<RichMessageInput>) {
    chatScreen.inputReadyState()
        .first { it }
    binder.view.editText.hideKeyboard()
}
