/*
 * For one batch of chats, sends each forward task that has a thread parent id the chat with that
 * id as its parent chat.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.model.chat.Chat

class ThreadParentChatsMatcher(private val tasks: List<ForwardTask>) {
    suspend fun match(chats: List<Chat>) {
        tasks.forEach {
            // Tasks without a parent id are skipped here and get their null parent chat from the
            // loader.
            if (it.forwarding.threadParentId != null) {
                chats.firstOrNull { chat -> chat.id == it.forwarding.threadParentId }
                    ?.also { chat -> it.parentChat.emit(chat) }
            }
        }
    }
}
