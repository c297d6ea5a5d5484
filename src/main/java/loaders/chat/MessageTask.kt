/*
 * A LoadTask holding the latest Message for the given id.
 */
package loaders.chat

import com.belbero.model.message.Message

open class MessageTask(val id: Long) : LoadTask<Message>()
