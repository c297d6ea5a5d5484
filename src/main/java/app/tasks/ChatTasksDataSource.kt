/*
 * Supplies the shared task list with the tasks of a single chat. The first load reads the chat's
 * active tasks. Pages are filtered by this chat id and the search text. Incoming tasks are
 * inserted only if undone and from this chat. The tasks are arranged into a fixed sequence of
 * dated and catch-all groups.
 */
package app.tasks

import app.tasks.groups.TaskGroup
import app.tasks.groups.TaskListItem
import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import datapoint.Result
import kotlinx.coroutines.Job
import org.joda.time.LocalDate

public class ChatTasksDataSource public constructor(private val chatId: Long, parentJob: Job) : TasksDataSource(parentJob) {
    protected override suspend fun fetchTasks(): List<Task> {
        return taskStore.findActiveByChatId(chatId)
    }

    /**
     * Every group receives the full task list. The group order is Overdue, then the seven day
     * groups, then Later, then Other. An empty list returns no groups rather than empty ones.
     */
    protected override fun buildGroups(data: List<Task>): List<TaskListItem> {
        if (data.isEmpty()) {
            return emptyList()
        }
        return buildList<TaskListItem> {
            addGroup(data, TaskGroup.Overdue)
            // One group for each of the next seven days, starting today
            val dates = (0..6).map { LocalDate.now().plusDays(it) }
            for (date in dates) {
                addGroup(data, TaskGroup.Day(date))
            }
            addGroup(data, TaskGroup.Later)
            addGroup(data, TaskGroup.Other)
        }
    }

    protected override suspend fun fetchTasksPage(size: Int, taskId: Long?, query: String?): Result<DataEnvelope<List<Task>>> {
        // No status filter is passed here, unlike the other sources, so paging is limited only by
        // chat and query.
        return taskStore.tasks(size, taskId = taskId, chatIds = listOf(chatId), content = query)
    }

    protected override suspend fun shouldInsertTask(task: Task): Boolean {
        // A task is rejected if the base check fails, if it has a completion time, or if it
        // belongs to another chat.
        if (!super.shouldInsertTask(task) || task.doneAt != null || task.chatId != chatId) {
            return false;
        }
        return true;
    }
}
