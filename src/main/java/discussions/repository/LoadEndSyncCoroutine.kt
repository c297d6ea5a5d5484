/*
 * Loads the internals of the given folder chat tasks, forcing the load whenever the data source is
 * refreshing at the moment this runs.
 */
package discussions.repository

import kotlinx.coroutines.CoroutineScope
import fenrinia.folder.FolderChatTask

internal class LoadEndSyncCoroutine(
    private val source: ChatsDataSource,

    private val tasks: List<FolderChatTask>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        source.loadFolderChatTaskInternals(
            tasks =  tasks,
            forced =  source.isRefreshing
        )
    }
}
