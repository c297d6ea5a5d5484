/*
 * Lists still-pending tasks where the current user is a performer, both as a full fetch and as
 * filtered pages, and applies the same rule to tasks offered for insertion.
 */
package app.tasks

import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.model.task.TaskStatus
import datapoint.Result
import kotlinx.coroutines.Job

class MyTasksDataSource(
    parentJob: Job,
) : TasksDataSource(
    parentJob = parentJob,
) {
    override suspend fun fetchTasks(): List<Task> {
        return taskStore.findPendingByPerformer(currentUserId)
    }

    override suspend fun fetchTasksPage(size: Int, taskId: Long?, query: String?): Result<DataEnvelope<List<Task>>> {
        return taskStore.tasks(size, TaskStatus.UNDONE, taskId, performerIds = listOf(currentUserId), content = query)
    }

    override suspend fun shouldInsertTask(task: Task): Boolean {
        // Requires the base check, no doneAt, and the current user among the task's performers.
        return super.shouldInsertTask(task) && task.doneAt == null && task.performers.any { it.id == currentUserId }
    }
}
