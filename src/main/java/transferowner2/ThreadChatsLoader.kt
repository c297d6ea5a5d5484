/*
 * For one batch of chats, sends each forward task whose chat id is in the batch that chat plus a
 * null parent chat.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.model.chat.Chat

class ThreadChatsLoader(private val tasks: List<ForwardTask>) {
    /**
     * Tasks with no chat in this batch get nothing here; ChatRelationsLoader nulls them after the
     * flow ends.
     */
    suspend fun match(chats: List<Chat>) {
        tasks.forEach {
            chats.firstOrNull { chat -> chat.id == it.forwarding.chatId }
                ?.also { chat ->
                    it.chat.emit(chat)
                    // Forwards outside a thread have no parent chat
                    it.parentChat.emit(null)
                }
        }
    }
}
