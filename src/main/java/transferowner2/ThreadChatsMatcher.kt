/*
 * For one batch of chats, sends each forward task the chat whose id matches its forwarding chat
 * id, leaving the parent chat untouched.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.model.chat.Chat

class ThreadChatsMatcher(private val tasks: List<ForwardTask>) {
    suspend fun match(chats: List<Chat>) {
        tasks.forEach {
            chats.firstOrNull { chat -> chat.id == it.forwarding.chatId }
                ?.also { chat -> it.chat.emit(chat) }
        }
    }
}
