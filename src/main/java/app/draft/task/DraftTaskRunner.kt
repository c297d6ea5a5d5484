/*
 * Fills a DraftTask from DraftsRepository, resolved through the host's Koin injection, by looking
 * up the draft with the task's id.
 */
package app.draft.task

import app.draft.DraftsRepository
import datapoint.Result
import org.koin.core.component.inject

suspend fun DraftTaskHost.execute(task: DraftTask)
    = executeTask(task)

private suspend fun DraftTaskHost.executeTask(task: DraftTask) {
    val repository: DraftsRepository by inject()

    val result = repository.obtainDraft(task.draftId)
    // Any other result leaves the task's data unset, and no error is reported.
    if (result is Result.Success && result.data != null) {
        task.setData(result.data!!)
    }
}
