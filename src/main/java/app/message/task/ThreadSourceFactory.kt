/*
 * Gives a message with a parent id a parent message task as its thread source, otherwise null.
 */
package app.message.task

import com.belbero.model.message.Message

fun fromMessage(message: Message): ThreadSource? {
    val parentMessageId = message.parentMessageId
    return when {
        parentMessageId != null -> ParentMessageTask(parentMessageId)
        else -> null
    }
}
