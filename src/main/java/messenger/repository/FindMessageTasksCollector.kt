/*
 * Returns the tasks of the scope's current items that match the predicate, in list order, looking
 * only at FlaggedTask items.
 */
package messenger.repository

import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.message.task.MessageTask

class FindMessageTasksCollector(
    private val predicate: (MessageTask) -> Boolean,
) : suspend (ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) -> List<MessageTask> {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>): List<MessageTask> {
        return scope.items.asSequence()
            .filter { it is FlaggedTask }
            .map { it.message() }
            .filter(predicate)
            .toList()
    }

    /**
     * The cast depends on invoke having kept only FlaggedTask items first; calling it on any other
     * item throws ClassCastException.
     */
    private fun DecoratedItem<*>.message(): MessageTask {
        return (this as FlaggedTask).task
    }
}
