package messenger.repository

import app.chat.tasks.FlaggedTask
import app.chat.tasks.combineFlags
import app.chat.tasks.createMessageItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.message.task.MessageTask
import app.sender.DeliveryStatus
import app.store.latestId
import loaders.loadMessageInternals
import messenger.operation.MessageOperation

class HandleTaskCollector(
    private val task: MessageTask,
    private val dataSource: MessagesDataSource,
    private val state: DeliveryStatus? = null,
) : suspend ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.() -> Unit {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        // Internals are loaded before the operation is applied, so the rebuilt item is created
        // after loading finishes.
        listOf(task).loadMessageInternals(
            clientScope = dataSource.clientScope,
            defaultScope = dataSource.defaultScope
        )
        scope.applyOperation(
            MessageOperation(task, state) { messageItem ->
                val result = mutableListOf<DecoratedItem<*>>()
                val previous = dataSource.previousMessage(messageItem)
                // The thread task comes from the message before the copy already in the list. If
                // the task isn't listed yet, or that message has no thread task, the task's own
                // thread task is kept.
                val currentItem = scope.getItems().asSequence()
                    .filterIsInstance<FlaggedTask>()
                    .find { it.message.message.id == task.message.id }
                val currentPrevious = currentItem?.let { dataSource.previousMessage(it) }
                val threadTask = currentPrevious?.threadTask
                result.addAll(
                    createMessageItem(
                        context = dataSource.messagesContext,
                        options = dataSource.pagingConfig(),
                        task.copy(threadTask = threadTask ?: task.threadTask),
                        createsTaskId = dataSource.clock.latestId(),
                        replyTask = previous,
                        messageTaskFlags = combineFlags(
                            16384,
                            when (state) {
                                DeliveryStatus.ERROR -> combineFlags(16, 32)
                                DeliveryStatus.SENDING -> 2
                                else -> 0
                            }
                        )
                    )
                )
                result
            }
        )
    }
}
