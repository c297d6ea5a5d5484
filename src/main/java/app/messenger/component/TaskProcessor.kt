/*
 * Combines message, draft and user task loading, and by default sends any MessageKey to
 * PinnedTaskHandler.
 */
package app.messenger.component

import app.chat.loading.TaskMessageLoader
import app.chat.loading.UserTaskLoader
import app.draft.task.DraftTaskHost
import app.message.task.MessageKey

interface TaskProcessor : TaskMessageLoader, DraftTaskHost, UserTaskLoader {
    suspend fun processTask(task: MessageKey) = PinnedTaskHandler.dispatch(this, task)
}
