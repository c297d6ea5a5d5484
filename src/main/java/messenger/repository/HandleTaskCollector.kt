/*
 * Puts one message task into the scope's list with a given delivery status. It loads the task's
 * internals first, then applies a MessageOperation whose callback builds the replacement items.
 * The callback looks for an item already in the list with the same message id so the new items
 * keep that item's thread task. It also sets flags from the status.
 */
package messenger.repository

import app.chat.tasks.FlaggedTask
import app.chat.tasks.addFlag
import app.chat.tasks.createMessageItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.message.task.MessageTask
import app.sender.DeliveryStatus
import app.store.latestId
import transferowner2.loadMessageInternals
import messenger.operation.MessageOperation

class HandleTaskCollector(
    private val task: MessageTask,
    private val dataSource: MessagesDataSource,
    private val state: DeliveryStatus,
) : suspend (ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) -> Unit {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        // This runs before applyOperation, so the loading is done before the callback builds any
        // items.
        listOf(task).loadMessageInternals(dataSource.clientScope, dataSource.getKoin())
        scope.applyOperation(
            MessageOperation(task, state) { messageItem ->
                val result = mutableListOf<DecoratedItem<*>>()
                // The model of the item passed to the callback becomes previousMessageTask for the
                // new item.
                val previous = dataSource.modelOf(messageItem)
                val currentItem = scope.items.asSequence()
                    .filterIsInstance<FlaggedTask>()
                    .find { it.task.message.id == task.message.id }
                // This is null when no FlaggedTask with this message id is in the list. In that
                // case threadTask stays null and the copy below keeps task.threadTask.
                val currentPrevious = currentItem?.let { dataSource.modelOf(it as DecoratedItem<*>) }
                val threadTask = currentPrevious?.threadTask
                result.addAll(
                    createMessageItem(
                        context = dataSource.context,
                        emojiLoader = dataSource.actionsHolder,
                        messageTask = task.copy(threadTask = threadTask ?: task.threadTask),
                        currentUserId = dataSource.session.latestId(),
                        previousMessageTask = previous,
                        additionalFlags = addFlag(
                            16384,
                            when (state) {
                                // ERROR adds flags 16 and 32, SENDING adds 2, and every other
                                // status adds nothing. Each result is then combined with 16384.
                                DeliveryStatus.ERROR -> addFlag(16, 32)
                                DeliveryStatus.SENDING -> 2
                                else -> 0
                            }
                        )
                    )
                )
                // The callback returns this list as the replacement items.
                result
            }
        )
    }
}
