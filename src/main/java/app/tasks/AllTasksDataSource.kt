/*
 * Supplies the shared task list with undone tasks. The first load comes from the pending tasks in
 * the store. Pages are fetched with the UNDONE status, the cursor task id and the search text.
 * Tasks arriving later must pass a company check before insertion.
 */
package app.tasks

import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.model.task.TaskStatus
import datapoint.Result
import kotlinx.coroutines.Job

public class AllTasksDataSource public constructor(private val companyId: Long, parentJob: Job) : TasksDataSource(parentJob) {
    protected override suspend fun fetchTasks(): List<Task> {
        return taskStore.findPending()
    }

    protected override suspend fun fetchTasksPage(size: Int, taskId: Long?, query: String?): Result<DataEnvelope<List<Task>>> {
        return taskStore.tasks(size, TaskStatus.UNDONE, taskId, content = query)
    }

    protected override suspend fun shouldInsertTask(task: Task): Boolean {
        // A companyId of -1 skips the company comparison. Otherwise the task's user must belong to
        // this company. For example, with companyId 5, an undone task whose user has companyId 7
        // is rejected.
        if (super.shouldInsertTask(task) && task.doneAt == null && (companyId == -1L || task.user.companyId == companyId)) {
            return true
        }
        return false
    }
}
