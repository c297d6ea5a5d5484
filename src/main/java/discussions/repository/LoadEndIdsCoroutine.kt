package discussions.repository

import kotlinx.coroutines.CoroutineScope
import fenrinia.folder.FolderChatTask

internal class  LoadEndIdsCoroutine(
     private val source: ChatsDataSource,

     private val tasks: List<FolderChatTask>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Only the chats named by the tasks are updated, in task order.
        source.updateChats(
            chatIds = tasks.map(FolderChatTask::chatId)
        )
    }
}
