package app.tasks.screen

import actions2.ResetAction
import actions2.SnackbarAction
import actions2.UiAction
import app.navigation.BaseViewModel
import app.task.errors.TaskRepository
import app.tasks.AllTasksDataSource
import app.tasks.ChatTasksDataSource
import app.tasks.CompletedTasksDataSource
import app.tasks.CreatedByMeDataSource
import app.tasks.MyTasksDataSource
import app.tasks.TasksDataSource
import app.tasks.model.TasksGroup
import com.belbero.model.task.TaskRequest
import datapoint.Result
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.koin.core.component.inject

/**
 * The task list's state: one data source per tab ([TasksGroup]), the search query that all of
 * them follow, and the check and due date changes made from the list. A chat id other than -1
 * shows that chat's tasks only.
 */
class TasksViewModel(chatId: Long) : BaseViewModel() {

    private val taskRepository: TaskRepository by inject()

    val actions = MutableSharedFlow<UiAction>()

    /** Null while no search is open. */
    val searchQuery = MutableStateFlow<String?>(null)

    val groups: Map<TasksGroup, TasksDataSource> =
        if (chatId != -1L) {
            mapOf(TasksGroup.CHAT_TASKS to ChatTasksDataSource(chatId, job))
        } else {
            linkedMapOf(
                TasksGroup.MY_TASKS to MyTasksDataSource(job),
                TasksGroup.CREATED_BY_ME to CreatedByMeDataSource(job),
                TasksGroup.ALL_TASKS to AllTasksDataSource(-1L, job),
                TasksGroup.COMPLETED to CompletedTasksDataSource(job)
            )
        }

    init {
        // The initial null is the list as loaded; each later query reloads every tab with it.
        scope.launch {
            searchQuery.drop(1).collect { query ->
                groups.values.forEach { it.search(query.orEmpty(), false) }
            }
        }
    }

    /** Pull to refresh: reloads every tab with the current query. */
    fun refresh() {
        groups.values.forEach { it.search(searchQuery.value.orEmpty(), true) }
    }

    /** The tab was selected again: back to the top, and loaded anew. */
    fun reload() {
        scope.launch { actions.emit(ResetAction) }
        refresh()
    }

    fun setChecked(id: Long, value: Boolean) {
        scope.launch {
            when (taskRepository.editStateById(id, value)) {
                is Result.Success -> groups.values.forEach { it.markCompleted(id, value) }
                is Result.Error -> actions.emit(SnackbarAction())
                else -> Unit
            }
        }
    }

    fun updateDueAt(id: Long, dueAt: DateTime) {
        scope.launch {
            // The list follows the change through the task's update event.
            if (taskRepository.editById(id, TaskRequest(dueAt = dueAt)) is Result.Error) {
                actions.emit(SnackbarAction())
            }
        }
    }

    override fun mainJob() {
        groups.values.forEach { it.destroy() }
    }
}
