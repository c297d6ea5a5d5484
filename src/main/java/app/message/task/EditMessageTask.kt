/*
 * Marks a message for editing; its key is that message's id.
 */
package app.message.task

import com.belbero.model.message.Message

public class EditMessageTask(val message: Message) : MessageKey {

    override val keyId: Long
        get() = message.id
}
