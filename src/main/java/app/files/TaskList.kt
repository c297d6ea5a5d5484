package app.files

import attachment.AttachKeyList
import app.attachment.AttachTask
import attachment.EntityWrapper

fun buildTaskList(tasks: List<AttachTask>, selectedTask: AttachTask): EntityWrapper {
    // An empty task list still yields one key, the selected task's.
    val taskKeys = tasks.map(AttachTask::name2).ifEmpty { listOf(selectedTask.name2) }
    val topKey = selectedTask.name2

    return EntityWrapper(AttachKeyList(taskKeys, topKey))
}
