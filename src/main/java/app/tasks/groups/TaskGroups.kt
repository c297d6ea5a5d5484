package app.tasks.groups

import com.belbero.model.task.Task
import org.joda.time.LocalDate

/**
 * The group a task falls in on the task lists: overdue, one of the next seven days, later (no due
 * date or a week away or more), or other (done). The types are disjoint for any one task.
 */
sealed class TaskGroup(val id: String) {

    abstract fun matches(task: Task): Boolean

    object Overdue : TaskGroup("overdue") {
        override fun matches(task: Task) = task.doneAt == null && task.isOverdue()
    }

    data class Day(val date: LocalDate) : TaskGroup("day_$date") {
        override fun matches(task: Task) =
            task.doneAt == null && !task.isOverdue() && task.dueAt?.toLocalDate() == date
    }

    object Later : TaskGroup("later") {
        override fun matches(task: Task) = task.doneAt == null && task.isOther()
    }

    object Other : TaskGroup("other") {
        override fun matches(task: Task) = task.doneAt != null
    }
}

/** One group of a task list with its tasks; the list rows show [header] above the tasks. */
data class TaskListItem(val type: TaskGroup, val tasks: List<Task>) {
    val header: TaskGroup get() = type
}

fun List<TaskListItem>.allTasks(): List<Task> = flatMap { it.tasks }

/** The id of the last task loaded, from which the next page continues. */
fun List<TaskListItem>.lastTaskId(): Long? = allTasks().lastOrNull()?.id
