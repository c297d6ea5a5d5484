package messenger.repository

import app.chat.tasks.FlaggedTask
import app.chat.tasks.createMessageItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.OperationFactory
import app.store.latestId
import com.belbero.socket.model.UnpinnedAllEvent

class HandleUnpinnedAllCollector(
    private val event: UnpinnedAllEvent,
    private val dataSource: MessagesDataSource,
) : suspend ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>.() -> Unit {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        // Items are re-read for every id, so each id sees the list as left by the operations for
        // earlier ids.
        event.messageIds.forEach { messageId ->
            var items = scope.getItems()
            // Collects the first contiguous run of items that belong to the message
            val itemsToRemove = ArrayList<DecoratedItem<*>>()
            var searching = true
            for (item in items) {
                if (item is FlaggedTask && item.message.message.id == messageId) {
                    itemsToRemove.add(item)
                    searching = false
                    continue
                }
                // The first non-matching item after a match ends the search, so later items of the
                // same message elsewhere in the list are left alone.
                if (!searching) {
                    break
                }
            }
            // Ids with no loaded item are skipped.
            if (itemsToRemove.isEmpty()) {
                return@forEach
            }

            val copyItems = items
            // The item just after the run becomes the reply task. It is null at the end of the
            // list or when that item isn't a FlaggedTask.
            val nextItem = copyItems.getOrNull(items.indexOf(itemsToRemove.last()) + 1)
            val first = (itemsToRemove.first() as FlaggedTask)
            val message = first.message.copy(
                message = first.message.message.copy(
                    pinnedAll = false,
                )
            )
            val newItems = createMessageItem(
                context = dataSource.messagesContext,
                options = dataSource.pagingConfig(),
                task = message,
                createsTaskId = dataSource.clock.latestId(),
                replyTask = (nextItem as? FlaggedTask)?.message,
                messageTaskFlags = 16384
            )
            // The rebuilt items are placed relative to the run's first item, with the run's length
            // as count.
            scope.applyOperation(
                OperationFactory.createInsertRelativeTo(
                    options = newItems,
                    target = itemsToRemove.first(),
                    count = itemsToRemove.size
                )
            )
            scope.applyOperation(
                UpdateItemsOperation(newItems)
            )
        }
    }
}
