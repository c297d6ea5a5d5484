/*
 * Unpins each message named in an unpin-all event within the scope's list. For each id it finds
 * the first contiguous run of FlaggedTask items for that message. It rebuilds items from the first
 * item's task with pinned set to false, then inserts them relative to that run. Finally it applies
 * an ItemsUpdater with the rebuilt items.
 */
package messenger.repository

import app.chat.tasks.FlaggedTask
import app.chat.tasks.createMessageItem
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.ItemsDataSource
import app.listcontroller.Operation
import app.store.latestId
import com.belbero.socket.model.UnpinnedAllEvent

class HandleUnpinnedAllCollector(
    private val event: UnpinnedAllEvent,
    private val dataSource: MessagesDataSource,
) : suspend (ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) -> Unit {

    override suspend fun invoke(scope: ItemsDataSource.Scope<DecoratedItem<*>, ItemAdapter<DecoratedItem<*>>>) {
        event.messageIds.forEach { messageId ->
            var items = scope.items
            // Collects the first contiguous run of items that belong to the message
            val itemsToRemove = ArrayList<DecoratedItem<*>>()
            // This turns false at the first match. The first non-matching item after that ends the
            // loop. For items [A1, A2, X, A3] and message A, it collects only A1 and A2.
            var searching = true
            for (item in items) {
                if (item is FlaggedTask && item.task.message.id == messageId) {
                    itemsToRemove.add(item)
                    searching = false
                    continue
                }
                if (!searching) {
                    break
                }
            }
            // Ids with no matching item in the list are skipped.
            if (itemsToRemove.isEmpty()) {
                return@forEach
            }

            val copyItems = items
            // This is the item just after the run. Its task is the previous message task, or null
            // when the run ends the list or the next item isn't a FlaggedTask.
            val nextItem = copyItems.getOrNull(items.indexOf(itemsToRemove.last()) + 1)
            val first = (itemsToRemove.first() as FlaggedTask)
            val message = first.task.copy(
                message = first.task.message.copy(
                    pinned = false,
                )
            )
            val newItems = createMessageItem(
                context = dataSource.context,
                emojiLoader = dataSource.actionsHolder,
                messageTask = message,
                currentUserId = dataSource.session.latestId(),
                previousMessageTask = (nextItem as? FlaggedTask)?.task,
                additionalFlags = 16384
            )
            // The run's first item is the anchor and the run's length is the count.
            scope.applyOperation(
                Operation.createInsertRelativeTo(
                    items = newItems,
                    anchor = itemsToRemove.first(),
                    count = itemsToRemove.size
                )
            )
            scope.applyOperation(
                ItemsUpdater<DecoratedItem<*>>(newItems)
            )
        }
    }
}
