/*
 * Loads the chats of forwards that have a thread parent and sends each matched chat to its task.
 * Parent chats are left to ThreadParentChatLoader.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.repository.chat.ChatRepository
import kotlinx.coroutines.flow.onEach

class ThreadAwareChatLoader(
    private val chatRepository: ChatRepository,
    private val tasks: List<ForwardTask>,
) {

    suspend fun load() {
        val loadedChatIds = mutableSetOf<Long>()
        chatRepository
            .fetchAndLoadByIdsFlow(tasks.map { it.forwarding.chatId })
            .onEach(ThreadChatsMatcher(tasks)::match)
            .collect(ThreadChatIdsCollector(loadedChatIds))
        // Checked after the flow completes; a task whose chat never arrived gets a null chat, and
        // its parent chat is left untouched.
        tasks.forEach { task ->
            if (task.forwarding.chatId !in loadedChatIds) {
                task.chat.emit(null)
            }
        }
    }
}
