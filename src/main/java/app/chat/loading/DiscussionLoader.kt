package app.chat.loading

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import loaders.chat.ChatLoaders

/**
 * Fills the chat and counter tasks of listed discussions (the unread preview follows the counter).
 */
interface DiscussionLoader : ChatTaskExecutor, ChatCounterLoader {

    suspend fun loadDiscussions(discussions: List<ChatLoaders>) {
        if (discussions.isEmpty()) return
        coroutineScope {
            launch { executeTasks(discussions.map { it.chatTask }) }
            launch { refreshCounters(discussions.map { it.counterTask }, forced = false) }
        }
    }
}
