/*
 * Refreshes the chat of every given folder chat task through the data source, one after another in
 * list order, repeating duplicates.
 */
package discussions.repository

import kotlinx.coroutines.CoroutineScope
import fenrinia.folder.FolderChatTask

internal class  LoadEndIdsCoroutine(
     private val source: ChatsDataSource,

     private val tasks: List<FolderChatTask>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        tasks.map(FolderChatTask::chatId).forEach { chatId -> source.updateChat(chatId) }
    }
}
