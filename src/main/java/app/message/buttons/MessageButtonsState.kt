/*
 * Holds a message's button rows as an observable state flow and rewrites them when an action is
 * locked or unlocked, so collectors see each rewrite as a new value.
 */
package app.message.buttons

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MessageButtonsState(data: ButtonRows) : MutableStateFlow<ButtonRows> by MutableStateFlow(data) {

    companion object {
        private val EMPTY = MessageButtonsState(ButtonRows(emptyList()))
    }

    fun hasButtons(): Boolean {
        return value.isNotEmpty()
    }

    fun lockAction(action: String) {
        updateLocked(action, true)
    }

    fun unlockAction(action: String) {
        updateLocked(action, false)
    }

    private fun updateLocked(action: String, isLocked: Boolean) {
        // update retries the transform if another writer changes the value in the meantime. Every
        // action button with a matching action is flipped, in any row, and all other buttons,
        // links included, are kept unchanged.
        update { buttonRows ->
            buttonRows.copy(
                buttonRows.map { row ->
                    row.map { currentButton ->
                        when (currentButton) {
                            is MessageButton.ActionButton if (currentButton.action == action) -> {
                                currentButton.copy(isLocked = isLocked)
                            }

                            else -> currentButton
                        }
                    }
                }
            )
        }
    }
}
