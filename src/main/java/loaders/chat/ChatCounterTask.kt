/*
 * A LoadTask holding the latest ChatCounter for the chat identified by chatId.
 */
package loaders.chat

import com.belbero.model.chat.ChatCounter

class ChatCounterTask(val chatId: Long) : LoadTask<ChatCounter>()
