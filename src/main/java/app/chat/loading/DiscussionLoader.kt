package app.chat.loading

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import loaders.chat.ChatLoaders
import loaders.chat.UnreadPreviewTask

/**
 * Fills the chat, counter and preview tasks of listed discussions (the preview waits for the counter).
 */
interface DiscussionLoader : ChatTaskExecutor, ChatCounterLoader, PreviewTaskRunner {

    override suspend fun runPreviewTasks(tasks: List<UnreadPreviewTask>) = loadPreviews(tasks)

    suspend fun loadDiscussions(discussions: List<ChatLoaders>) {
        if (discussions.isEmpty()) return
        coroutineScope {
            launch { executeTasks(discussions.map { it.chatTask }) }
            launch { refreshCounters(discussions.map { it.counterTask }, forced = false) }
            launch { runPreviewTasks(discussions.map { it.previewTask }) }
        }
    }
}
