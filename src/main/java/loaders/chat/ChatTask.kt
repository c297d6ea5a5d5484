/*
 * A LoadTask holding the latest Chat for the given chatId.
 */
package loaders.chat

import com.belbero.model.chat.Chat

open class ChatTask(val chatId: Long) : LoadTask<Chat>()
