/*
 * Lists still-pending tasks created by the current user, both as a full fetch and as filtered
 * pages, and filters tasks offered for insertion the same way.
 */
package app.tasks

import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.model.task.TaskStatus
import datapoint.Result
import kotlinx.coroutines.Job

class CreatedByMeDataSource(
    parentJob: Job,
) : TasksDataSource(
    parentJob = parentJob,
) {
    override suspend fun fetchTasks(): List<Task> {
        return taskStore.findPendingByUser(currentUserId)
    }

    override suspend fun fetchTasksPage(size: Int, taskId: Long?, query: String?): Result<DataEnvelope<List<Task>>> {
        return taskStore.tasks(size, TaskStatus.UNDONE, taskId, userId = currentUserId, content = query)
    }

    override suspend fun shouldInsertTask(task: Task): Boolean {
        // Besides the base check, a task must have no doneAt and a user id equal to currentUserId.
        return super.shouldInsertTask(task) && task.doneAt == null && task.user.id == currentUserId
    }
}
