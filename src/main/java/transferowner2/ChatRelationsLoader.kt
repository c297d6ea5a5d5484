/*
 * Loads the chats of forwards that have no thread parent, then sends each task its chat, or null
 * to both chat and parent chat when none arrived.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.repository.chat.ChatRepository
import kotlinx.coroutines.flow.onEach

class ChatRelationsLoader(
    private val chatRepository: ChatRepository,
    private val tasks: List<ForwardTask>
) {
    suspend fun load() {
        val loadedChatIds = mutableSetOf<Long>()
        chatRepository
            .fetchAndLoadByIdsFlow(tasks.map { it.forwarding.chatId })
            .onEach(ThreadChatsLoader(tasks)::match)
            .collect(LoadedChatIdsCollector(loadedChatIds))
        // Runs only after the flow completes, so loadedChatIds holds every id from every batch; a
        // task whose chat never arrived is still given null values.
        tasks.forEach { task ->
            if (task.forwarding.chatId !in loadedChatIds) {
                task.chat.emit(null)
                task.parentChat.emit(null)
            }
        }
    }
}
