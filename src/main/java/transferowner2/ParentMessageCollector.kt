/*
 * For each emitted batch of parent messages, gives each task the message whose id equals its
 * thread id; a task with no match in that batch is left as it is.
 */
package transferowner2

import app.message.task.ThreadSource
import com.belbero.model.message.ParentMessage
import kotlinx.coroutines.flow.FlowCollector

class ParentMessageCollector(
    private val tasks: List<ThreadSource>
) : FlowCollector<List<ParentMessage>> {

    override suspend fun emit(value: List<ParentMessage>) {
        tasks.forEach { task ->
            value
                .firstOrNull { task.getThreadId() == it.id }
                ?.also { task.updateParent(it) }
        }
    }
}
