/*
 * Keeps a paged, grouped task list in memory and patches it as tasks change. startLoader shows
 * locally fetched tasks when no search is active, then replaces them with the first server page.
 * onEnd asks for the page after the last loaded task id and merges it in, deduplicated by id and
 * re-sorted. Socket events and markCompleted edit the loaded groups inside operation blocks, while
 * search stores a new query, sets a loading state and calls close. The items, searchQuery and
 * stateFlow are shared by all of these, and every list sorted here uses sortOrder.
 */
package app.tasks

import app.listcontroller.FlowDataSource
import app.store.IdTokenStore
import app.task.errors.TaskRepository
import app.tasks.groups.TaskGroup
import app.tasks.groups.TaskListItem
import app.tasks.groups.allTasks
import app.tasks.groups.lastTaskId
import ui.list.ListState
import app.di5.UserRepository
import com.belbero.model.DataEnvelope
import com.belbero.model.task.Task
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.DeleteEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.NotificationEvent
import com.belbero.socket.model.TaskEvent
import datapoint.Result
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.koin.core.component.inject

/**
 * Paged list of tasks grouped by [GroupType], kept up to date from task create, update and
 * delete events received over the socket.
 */
abstract class TasksDataSource(
    parentJob: Job
) : FlowDataSource<TaskListItem>(pageSize = 30, threshold = 15, parentJob) {

    /**
     * Null or empty means no search; the value decides whether local tasks are shown first,
     * whether new tasks may be inserted, and whether empty day groups are kept.
     */
    private var searchQuery: String? = null

    /**
     * Starts in LOADING. The loaders and event handlers move it to LIST, EMPTY, EMPTY_SEARCH or
     * ERROR, and search moves it back to a loading state.
     */
    private val stateFlow = MutableStateFlow(ListState.LOADING)

    private val preferencesRepository: UserRepository by inject()

    protected val taskStore: TaskRepository by inject()

    private val sessionStore: IdTokenStore by inject()

    private val socketClient: SocketClient by inject()

    init {
        // Each socket event is routed by its type and key; TaskEvents with other keys and all
        // other event kinds fall through to the else branch and are ignored.
        socketClient.listenOn(scope, object : NotificationEventHandler {
            override suspend fun handle(event: NotificationEvent) {
                when {
                    event is TaskEvent
                        && event.key == EventKey.TASK_CREATE -> insertTask(event.trackable)

                    event is TaskEvent
                        && event.key == EventKey.TASK_UPDATE -> updateTask(event.trackable)

                    event is DeleteEvent && event.key == EventKey.TASK_DELETE -> {
                        deleteTask(event.entityId)
                    }

                    else -> Unit
                }
            }
        })
    }

    /**
     * Removes the task from whichever loaded group holds it; an id that is not loaded leaves the
     * list untouched.
     */
    private fun deleteTask(taskId: Long): Job = operation {
        val groupIndex = items.indexOfFirst {
            it.tasks.any { task -> task.id == taskId }
        }

        if (groupIndex == -1) return@operation

        val taskIndex = items[groupIndex].tasks.indexOfFirst { it.id == taskId }

        if (taskIndex == -1) return@operation

        // Counts tasks across all groups, not just this one: when the deleted task is the last one
        // anywhere, the whole list is cleared and reported as EMPTY.
        val groupSize = items.allTasks().size

        if (groupSize == 1) {
            clearItems()

            stateFlow.value = ListState.EMPTY
        } else {
            // The holding group may become empty here and stays in the list until groups are
            // rebuilt by a load.
            val updatedItems =
                items.mapIndexed { index, taskGroup ->
                    if (index == groupIndex) {
                        taskGroup.copy(
                            tasks = taskGroup.tasks.filter { task ->
                                task.id != taskId
                            }
                        )
                    } else {
                        taskGroup
                    }
                }

            replaceItems(updatedItems)
        }
    }

    private fun insertTask(task: Task): Job = operation {
        // An empty list takes the task without the group or page checks below, if the filter allows it.
        if (items.isEmpty()) {
            if (!shouldInsertTask(task)) {
                return@operation
            }

            replaceItems(buildGroups(listOf(task)))

            stateFlow.value = ListState.LIST

            return@operation
        }

        // A create event for an id that is already loaded is ignored, so the task never appears
        // twice.
        if (items.any { group -> group.tasks.any { taskItem -> taskItem.id == task.id } }) {
            return@operation
        }

        // Only a group type already present in the list can take the task; if that group was not
        // built or was dropped as empty, the task is not inserted.
        val groupIndex = items.indexOfFirst { it.type.matches(task) }

        if (groupIndex == -1) {
            return@operation
        }

        if (!shouldInsertTask(task)) {
            return@operation
        }

        // Example: with more pages remaining and both tasks open, if the last loaded task is due
        // at 10:00, a new task due at 09:00 is added and re-sorted into its group, while one due
        // at 11:00 is left for a later page.
        if (isBeforeFirst(items.allTasks(), task)) {
            val updatedItems =
                items.mapIndexed { index, taskGroup ->
                    if (index == groupIndex) {
                        taskGroup.copy(tasks = (taskGroup.tasks + task).sortedWith(sortOrder))
                    } else {
                        taskGroup
                    }
                }

            replaceItems(updatedItems)
        }

        // Reached even when the task was left for a later page, because the list is known to be
        // non-empty.
        stateFlow.value = ListState.LIST
    }

    /**
     * Open tasks (no doneAt) come before done ones, and done ones are ordered by most recent
     * completion. Ties go to earlier due dates, with undated tasks last, and then to ascending id,
     * so two different ids never compare equal.
     */
    private val sortOrder =
        IdTieBreakComparator(
            DueAtComparator(
                DoneAtComparator()
            )
        )

    // True when everything is loaded or the task sorts before the last loaded task;
    // otherwise a later page will bring it in.
    private fun isBeforeFirst(
        items: List<Task>,
        task: Task
    ): Boolean {

        if (endState.isDisabled() || items.isEmpty()) {
            return true
        }

        val last = items.lastOrNull() ?: return true
        // Because of the id tie-break, only the same id can compare as 0, so a strict less-than
        // decides placement exactly.
        return sortOrder.compare(task, last) < 0
    }

    /** Returns locally available tasks, shown before the first page arrives when no search is active. */
    protected abstract suspend fun fetchTasks(): List<Task>

    /** Fetches a page of up to [size] tasks, continuing after [taskId] when given, for [query]. */
    protected abstract suspend fun fetchTasksPage(
        size: Int,
        taskId: Long? = null,
        query: String? = null
    ): Result<DataEnvelope<List<Task>>>

    /**
     * Local tasks are shown only without a search. They stay in items if the first page fails and
     * are replaced when it succeeds.
     */
    override fun startLoader(): Job = loadOperation(createLockContext()) {
        if (searchQuery.isNullOrEmpty()) {
            val cachedTasks = fetchTasks().sortedWith(sortOrder)

            if (cachedTasks.isNotEmpty()) {
                replaceItems(buildGroups(cachedTasks))

                stateFlow.value = ListState.LIST
            }
        }

        // No taskId is passed, so this always requests the first page for the current query.
        val result = fetchTasksPage(size = pageSize, query = searchQuery)

        if (result is Result.Success) {
            // Duplicates by id are dropped before grouping; the store below still receives the
            // page exactly as returned.
            val tasks = result.data.data
                .distinctBy { it.id }
                .sortedWith(sortOrder)

            val groups = buildGroups(tasks)
            replaceItems(groups)

            // An empty page means EMPTY without a query and EMPTY_SEARCH with one.
            stateFlow.value = when {
                groups.isEmpty() && (searchQuery.isNullOrEmpty()) -> ListState.EMPTY
                groups.isEmpty() -> ListState.EMPTY_SEARCH
                else -> ListState.LIST
            }

            taskStore.storeAll(result.data.data)
        }

        // On error, any local tasks shown above stay in items while the state reports ERROR.
        if (result is Result.Error) {
            stateFlow.value = ListState.ERROR
        }

        // The predicate is true only for a full page. With pageSize 30, a page of 30 tasks gives
        // true, while a page of 29 or an error gives false.
        setPredicate { _, _ ->
            result is Result.Success && result.data.data.size >= pageSize
        }
    }

    /**
     * Continues after the id of the last loaded task. On success, the loaded tasks and the new
     * page are merged, deduplicated by id, re-sorted and regrouped, so overlapping pages show each
     * task once. A failed page leaves items unchanged and sets a false predicate.
     */
    override fun onEnd(): Job =
        loadOperation(createLockContext()) {
            val result = fetchTasksPage(
                size = pageSize,
                taskId = items.lastTaskId(),
                query = searchQuery
            )

            if (result is Result.Success) {
                val mergedTasks =
                    (items.flatMap { it.tasks } + result.data.data)
                        .distinctBy { it.id }
                        .sortedWith(sortOrder)

                replaceItems(buildGroups(mergedTasks))
            }

            setPredicate { _, _ ->
                result is Result.Success && result.data.data.size >= pageSize
            }
        }

    /**
     * Builds task groups from a task collection. Day groups for the next seven days are kept even
     * when empty unless a search query is set; the other groups are dropped when empty.
     */
    protected open fun buildGroups(data: List<Task>): List<TaskListItem> {
        // An empty input yields no groups at all, not even the day groups.
        if (data.isEmpty()) return emptyList()

        return buildList {
            // Groups are added in a fixed order: Overdue, then today through six days ahead, then
            // Later, then Other.
            addGroup(data, TaskGroup.Overdue)
            (0..6).map { LocalDate.now().plusDays(it) }.forEach {
                // skipIfEmpty is true only during a search, so without a query all seven day
                // groups appear even when they have no tasks.
                addGroup(data, TaskGroup.Day(it), !searchQuery.isNullOrEmpty())
            }
            addGroup(data, TaskGroup.Later)
            addGroup(data, TaskGroup.Other)
        }
    }

    /** Whether [task] may be inserted into the loaded list; by default only while no search query is set. */
    protected open suspend fun shouldInsertTask(task: Task): Boolean {
        return searchQuery.isNullOrEmpty()
    }

    fun getStateFlow(): StateFlow<ListState> {
        return stateFlow
    }

    /**
     * Read from the session store on every access.
     */
    protected val currentUserId: Long
        get() = sessionStore.currentValue().id

    /**
     * Changes only the loaded copy. Completing sets doneAt to now and performer to the current
     * user, and uncompleting clears both. The task keeps its position and group, since nothing is
     * re-sorted here.
     */
    fun markCompleted(taskId: Long, completed: Boolean): Job =
        operation {
            val groupIndex = items.indexOfFirst {
                it.tasks.any { item -> item.id == taskId }
            }

            if (groupIndex == -1) {
                return@operation
            }

            val taskIndex = items[groupIndex].tasks.indexOfFirst { it.id == taskId }

            if (taskIndex == -1) {
                return@operation
            }

            replaceItems(
                items.mapIndexed { index, group ->
                    if (index != groupIndex) {
                        group
                    } else {
                        group.copy(
                            tasks = group.tasks.mapIndexed { position, task ->
                                if (position != taskIndex) {
                                    task
                                } else {
                                    val now =
                                        if (completed) {
                                            DateTime.now()
                                        } else {
                                            null
                                        }

                                    val currentUser = preferencesRepository.currentUser()

                                    task.copy(
                                        doneAt = now,
                                        performer = if (completed) {
                                            currentUser
                                        } else {
                                            null
                                        }
                                    )
                                }
                            }
                        )
                    }
                }
            )
        }

    /**
     * A repeated non-manual query is ignored. A manual call always proceeds and shows
     * REFRESH_LOADING instead of LOADING.
     */
    fun search(query: String, isManual: Boolean) {
        if (!isManual && query == searchQuery) {
            return
        }

        stateFlow.update {
            if (isManual) {
                ListState.REFRESH_LOADING
            } else {
                ListState.LOADING
            }
        }

        searchQuery = query

        close()
    }

    /**
     * Appends a group holding every task in data that the type matches, in data's order; with
     * skipIfEmpty false, an empty group is still added.
     */
    protected fun MutableList<TaskListItem>.addGroup(
        data: List<Task>,
        type: TaskGroup,
        skipIfEmpty: Boolean = true
    ) {
        val groupTasks = data.filter { type.matches(it) }

        if (groupTasks.isEmpty() && skipIfEmpty) return

        add(TaskListItem(type, groupTasks))
    }

    /**
     * Only loaded tasks are updated; an unknown id or a value equal to the loaded one does
     * nothing.
     */
    private fun updateTask(task: Task): Job = operation {
        val groupIndex =
            items.indexOfFirst {
                it.tasks.any { item -> item.id == task.id }
            }

        if (groupIndex == -1) {
            return@operation
        }

        val taskIndex = items[groupIndex].tasks.indexOfFirst { it.id == task.id }

        if (taskIndex == -1) {
            return@operation
        }

        val existingItem = items[groupIndex].tasks[taskIndex]

        if (existingItem == task) {
            return@operation
        }

        // The task left its group: insert it into its new group if it fits, then drop it from the old one.
        if (!items[groupIndex].type.matches(task) && existingItem.doneAt == task.doneAt) {
            // When no loaded group accepts the new value, the method returns and the old version
            // remains where it was.
            val newGroupIndex = items.indexOfFirst { it.type.matches(task) }

            if (newGroupIndex == -1) {
                return@operation
            }

            // If the filter or the page position rejects the task, it is only removed from its old
            // group.
            val matches = shouldInsertTask(task)
            val fits = isBeforeFirst(items.allTasks(), task)

            // Insertion and removal are applied to one list, so a single replaceItems publishes
            // both.
            var groups = items

            if (matches && fits) {
                groups =
                    groups.mapIndexed { index, taskGroup ->
                        if (index == newGroupIndex) {
                            taskGroup.copy(tasks = (taskGroup.tasks + task).sortedWith(sortOrder))
                        } else {
                            taskGroup
                        }
                    }
            }

            val updatedItems =
                groups.mapIndexed { index, taskGroup ->
                    if (index == groupIndex) {
                        taskGroup.copy(tasks = taskGroup.tasks.filter { it.id != task.id })
                    } else {
                        taskGroup
                    }
                }

            replaceItems(updatedItems)

            return@operation
        }

        // In-place replacement covers edits that keep the task in its group, as well as any change
        // of doneAt, even if the group no longer matches.
        val updatedItems =
            items.mapIndexed { index, taskGroup ->
                if (index == groupIndex) {
                    taskGroup.copy(
                        tasks = taskGroup.tasks.mapIndexed { position, item ->
                            if (position == taskIndex) {
                                task
                            } else {
                                item
                            }
                        }
                    )
                } else {
                    taskGroup
                }
            }

        replaceItems(updatedItems)
    }

    /**
     * Falls back to ascending id only when the wrapped comparator returns 0.
     */
    class IdTieBreakComparator(
        private val comparator: Comparator<Task>
    ) : Comparator<Task> {

        override fun compare(
            o1: Task,
            o2: Task
        ): Int {

            val result = comparator.compare(o1, o2)

            if (result != 0) {
                return result
            }

            return compareValues(o1.id, o2.id)
        }
    }

    class DueAtComparator(
        private val comparator: Comparator<Task>
    ) : Comparator<Task> {

        override fun compare(
            o1: Task,
            o2: Task
        ): Int {

            val result = comparator.compare(o1, o2)

            if (result != 0) {
                return result
            }

            // The arguments are swapped and negated, which puts earlier due dates first. Example:
            // due 1000 vs 2000 compares -2000 with -1000, which is negative, so the 1000 task
            // comes first. compareValues treats null as smallest, and with the swap a task without
            // dueAt sorts after dated ones.
            return compareValues(o2.dueAt?.millis?.unaryMinus(), o1.dueAt?.millis?.unaryMinus())
        }
    }

    class DoneAtComparator : Comparator<Task> {

        override fun compare(
            o1: Task,
            o2: Task
        ): Int {

            // Negated millis put later completions first. Example: doneAt 2000 vs 1000 compares
            // -2000 with -1000, so the 2000 task comes first. A null doneAt is smallest, so open
            // tasks come before done ones.
            return compareValues(
                o1.doneAt?.millis?.unaryMinus(),
                o2.doneAt?.millis?.unaryMinus()
            )
        }
    }
}
