/*
 * Wraps the attach task keys and the selected task's key into an EntityWrapper. An empty task list
 * falls back to the selected key alone, so the key list is never empty.
 */
package app.files

import attachment.AttachKeyList
import app.attachment.AttachTask
import attachment.EntityWrapper

fun buildTaskList(tasks: List<AttachTask>, selectedTask: AttachTask): EntityWrapper {
    val taskKeys = tasks.map(AttachTask::key).ifEmpty { listOf(selectedTask.key) }
    val topKey = selectedTask.key

    return EntityWrapper(AttachKeyList(taskKeys, topKey))
}
