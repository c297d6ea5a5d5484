/*
 * Warms the data-point caches: it awaits the folder list, then starts, without waiting for them,
 * loads for the JalreNex data point, default search, the counters of every folder and, per folder,
 * a first page of 20 chats followed by those chats' counters and drafts. Every load is requested
 * with a 5000 ms eviction. The job runs on the IO dispatcher with NonCancellable as its Job, so
 * cancelling the caller's scope does not cancel it.
 */
package discussions.repository

import app.draft.DraftsRepository
import com.belbero.repository.chat.ChatRepository
import datapoint.DataPoint
import datapoint.Result
import datapoint.evictAfterMillis
import melvezo.MelveZoArgs
import melvezo.FolderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import org.koin.core.Koin
import app.chat3.getInstance
import repository.search.defaultParameters
import repository.search.SearchRepository

/**
 * Launches a [DataPoint] load in [scope] as fire and forget.
 */
private fun <P, R> DataPoint<P, R>.launchUseCase(scope: CoroutineScope, arguments: P) {
    // The result is discarded, so a failed load here is never seen by the caller.
    scope.launch {
        asResult(arguments) { evictAfterMillis(5000L) }
    }
}

/**
 * Loads a [DataPoint] and returns its [Result].
 */
private suspend fun <P, R> DataPoint<P, R>.executeUseCase(arguments: P): Result<R> =
    asResult(arguments) { evictAfterMillis(5000L) }

/**
 * Loads the folders and then a page of chats for each folder.
 */
fun preloadChats(
    scope: CoroutineScope, koin: Koin
): Job = scope.launch(NonCancellable + Dispatchers.IO) {
    val folders = koin.get<FolderRepository>()
    val foldersFlow = folders.foldersDataPoint
    // Awaited because the folder ids feed every later load; any non-success result ends the
    // preload with nothing else requested.
    val foldersResult = foldersFlow.executeUseCase(Unit)
    if (foldersResult is Result.Success) {
        val foldersList = foldersResult.value
        if (foldersList.isEmpty()) return@launch
        val chats = koin.get<ChatRepository>()
        val drafts = koin.get<DraftsRepository>()
        val search = koin.get<SearchRepository>()

        // These three loads run alongside the per-folder loop below as children of this coroutine,
        // not in sequence.
        chats.jalreNexDataPoint.launchUseCase(
            scope = this,
            arguments = getInstance()
        )
        search.dataPoint.launchUseCase(
            scope = this,
            arguments = defaultParameters
        )
        val ids = foldersList.map { it.id }
        folders.folderCountersDataPoint.launchUseCase(
            scope = this,
            arguments = ids
        )
        // One child coroutine per folder, so the chat pages of all folders are fetched in
        // parallel.
        for (folder in foldersList) {
            launch {
                val childrenFlow = folders.melveZoDataPoint
                val childrenResult = childrenFlow.executeUseCase(
                    MelveZoArgs(
                        folderId = folder.id,
                        cursor = null,
                        pageSize = 20
                    )
                )
                if (childrenResult is Result.Success) {
                    val chatsPage = childrenResult.value
                    // Only the chats on this first page, at most 20, get their counters and drafts
                    // preloaded.
                    val chatIds = chatsPage.data.map { it.id }
                    chats.countersDataPoint.launchUseCase(
                        scope = this,
                        arguments = chatIds
                    )
                    drafts.chatDraftsLoader.launchUseCase(
                        scope = this,
                        arguments = chatIds
                    )
                }
            }
        }
    }
}
