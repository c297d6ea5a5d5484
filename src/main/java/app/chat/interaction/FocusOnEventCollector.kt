/*
 * Handles only FocusEvent values and ignores every other AttachInfo, hiding the input's keyboard
 * after a 100 ms delay.
 */
package app.chat.interaction

import app.attachment.AttachInfo
import bindings.ViewBinder
import com.belbero.messenger.input.RichMessageInput
import ui.view.hideKeyboard

internal suspend fun focusOnEventCollector(binder: ViewBinder<RichMessageInput>, event: AttachInfo) {
    if (event is FocusEvent) {
        // The delayed action is posted, so this returns before the keyboard is hidden.
        binder.view.editText.postDelayed({
            binder.view.editText.hideKeyboard()
        }, 100)
    }
}
