/*
 * Refreshes one thread's chat, last messages and chat counter. It then schedules a list update
 * only if any of them changed. `run` extends `CoroutineScope`, so the three `async` loads are
 * children of the caller's scope.
 */
package threads2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class UpdateLastMessages(
    private val threadData: ThreadData,
    private val dataSource: ThreadsDataSource
) {

    // Loads chat, last messages and counter concurrently; a missing result keeps the current value.
    suspend fun CoroutineScope.run() {
        val chatRequest = async { ChatFetcher(dataSource, threadData)() }
        val messagesRequest = async { MessagesFetcher(dataSource, threadData)() }
        val counterRequest = async { ReadEntryFetcher(dataSource, threadData)() }

        // `current` and `threadData` are the same object, so the fallbacks below reuse the values
        // already held.
        val current = threadData
        val thread = current.extendedThread
        val updatedThread = thread.copy(
            chat = chatRequest.await() ?: threadData.extendedThread.chat,
            lastMessages = messagesRequest.await() ?: threadData.extendedThread.lastMessages
        )
        val updated = current.copy(
            extendedThread = updatedThread,
            chatCounter = counterRequest.await() ?: threadData.chatCounter
        )

        // Relies on structural equality of the copied data: if every fetch returns null or an
        // unchanged value, no update is launched.
        if (updated != threadData) {
            // The updater gets both the new and the previous data.
            dataSource.launchUpdate {
                LastMessageUpdater(
                    dataSource,
                    updated,
                    threadData
                )(it)
            }
        }
    }
}
