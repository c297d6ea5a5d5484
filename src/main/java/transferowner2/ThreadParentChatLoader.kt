/*
 * Loads the chats named by each forward's thread parent id and sends each one to its task's parent
 * chat. Any task left unmatched gets a null parent chat.
 */
package transferowner2

import app.message.task.ForwardTask
import com.belbero.repository.chat.ChatRepository
import kotlinx.coroutines.flow.onEach

class ThreadParentChatLoader(
    private val chatRepository: ChatRepository,
    private val tasks: List<ForwardTask>,
) {

    suspend fun load() {
        val loadedChatIds = mutableSetOf<Long>()
        chatRepository
            .fetchAndLoadByIdsFlow(tasks.mapNotNull { it.forwarding.threadParentId })
            .onEach(ThreadParentChatsMatcher(tasks)::match)
            .collect(ThreadParentChatIdsCollector(loadedChatIds))
        // A task with a null threadParentId is never in the set, so it also gets a null parent
        // chat.
        tasks.forEach { task ->
            if (task.forwarding.threadParentId !in loadedChatIds) {
                task.parentChat.emit(null)
            }
        }
    }
}
