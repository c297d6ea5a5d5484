/*
 * Builds the initial button state of a message from its buttons and its locked actions.
 */
package app.message.buttons

import com.belbero.model.message.Message

object MessageButtonsStateFactory {

fun create(message: Message, locked: List<String>): MessageButtonsState {
    val buttonRows = buildButtons(message, locked)

    return MessageButtonsState(buttonRows)
}
}
