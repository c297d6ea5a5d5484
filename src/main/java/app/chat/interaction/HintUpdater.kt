/*
 * Sets the given text as the input field's one-line hint.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.input.RichMessageInput

internal suspend fun hintUpdater(binder: ViewBinder<RichMessageInput>, hintText: String) {
    binder.view.editText.setOneLineHint(hintText)
}
