/*
 * Turns a message's rows of raw buttons into typed buttons. The row layout is kept, and an action
 * button is marked locked when its action appears in the given list; a null action matches
 * nothing.
 */
package app.message.buttons

import com.belbero.model.message.Button
import com.belbero.model.message.Message

fun buildButtons(message: Message, locked: List<String>): ButtonRows {
    return ButtonRows(
        message.buttons.map { row ->
            row.mapNotNull { button ->
                toButton(
                    button = button,
                    messageId = message.id,
                    isLocked = locked.contains(button.action)
                )
            }
        }
    )
}

private fun toButton(
    button: Button,
    messageId: Long,
    isLocked: Boolean
): MessageButton? {
    // A URL takes priority, so a button with both a URL and an action becomes a link. A button
    // with neither is dropped by mapNotNull, which can leave a row empty.
    return when {
        button.url != null -> {
            MessageButton.LinkButton(
                url = button.url!!,
                text = button.text,
                messageId = messageId
            )
        }

        button.action != null -> {
            MessageButton.ActionButton(
                action = button.action!!,
                isLocked = isLocked,
                text = button.text,
                messageId = messageId
            )
        }

        else -> null
    }
}
