/*
 * Supplies the shared task list with completed tasks. The first load reads them from the store,
 * and pages are fetched with the DONE status, the cursor task id and the search text. All tasks go
 * into one Other group. Incoming tasks are inserted only when they carry a completion time.
 */
package app.tasks

import app.tasks.groups.TaskGroup
import app.tasks.groups.TaskListItem
import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.model.task.TaskStatus
import datapoint.Result
import kotlinx.coroutines.Job

public class CompletedTasksDataSource public constructor(parentJob: Job) : TasksDataSource(parentJob) {
    protected override suspend fun fetchTasks(): List<Task> {
        return taskStore.findCompleted()
    }

    /**
     * No date grouping is applied here. An empty list yields no groups, so the Other group never
     * appears without tasks.
     */
    protected override fun buildGroups(data: List<Task>): List<TaskListItem> {
        if (data.isEmpty()) {
            return emptyList();
        }
        return buildList<TaskListItem> {
            addGroup(data, TaskGroup.Other)
        }
    }

    protected override suspend fun fetchTasksPage(size: Int, taskId: Long?, query: String?): Result<DataEnvelope<List<Task>>> {
        return taskStore.tasks(size, TaskStatus.DONE, taskId, content = query);
    }

    protected override suspend fun shouldInsertTask(task: Task): Boolean {
        // This is the opposite of the undone sources' check: a task must have doneAt set in
        // addition to passing the base check.
        return super.shouldInsertTask(task) && task.doneAt != null
    }
}
