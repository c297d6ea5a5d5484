package discussions.repository

import kotlinx.coroutines.CoroutineScope
import fenrinia.folder.FolderChatTask
import fenrinia.folder.loadFolderChatTasks

internal class LoadEndSyncCoroutine(
    private val source: ChatsDataSource,

    private val tasks: List<FolderChatTask>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The sync flag is read when this coroutine runs, not when it is built.
        source.loadFolderChatTasks(
            tasks =  tasks,
            sync =  source.isRefreshing
        )
    }
}
