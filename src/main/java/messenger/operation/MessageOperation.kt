/*
 * Applies one message's delivery update to a chat adapter by first editing a copy of its items.
 * The message's existing run is taken out of the copy when the state is REMOVE or when a temporary
 * item is being replaced by a real one. For REMOVE the same span is removed from the adapter and
 * work ends. Otherwise new items are built, spliced into the copy at the position from
 * findInsertPosition, and a diff update over the changed window, padded by one item on each side,
 * is applied.
 */
package messenger.operation

import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.DiffUpdateOperation
import app.listcontroller.ItemAdapter
import app.listcontroller.Operation
import app.message.task.MessageTask
import app.sender.DeliveryStatus
import co.quateto.items.common.CaptionItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MessageOperation(
    private val messageTask: MessageTask,
    private val state: DeliveryStatus,
    private val itemsCreator: suspend (DecoratedItem<*>?) -> List<DecoratedItem<*>>,
) : Operation<ItemAdapter<DecoratedItem<*>>> {

    private suspend fun addMessageItems(
        items: MutableList<DecoratedItem<*>>
    ): List<DecoratedItem<*>> {
        val range = findInsertPosition(items, messageTask)
        // The neighbour passed to itemsCreator is the item at the insert position, or the item
        // right after the replaced run.
        val lastMessage = items.getOrNull(if (range.last == -1) range.first else range.last + 1)
        val decorated = withContext(Dispatchers.Default) { itemsCreator(lastMessage) }
        // For an insert result (last == -1) nothing is cleared, and the new items go in before the
        // item at first.
        if (range.last != -1) {
            items.subList(range.first, range.first + range.count()).clear()
        }
        items.addAll(range.first, decorated)
        return decorated
    }

    // Returns the range of existing items of the same message, or the insert position with last == -1.
    private fun findInsertPosition(
        items: List<DecoratedItem<*>>,
        task: MessageTask,
    ): IntRange {
        val message = task.message
        var idResult = -1
        var dateResult = -1
        var continues = false
        var after = false
        var same = false
        // Example with flagged ids 9, 7, 5 and a message id 8: index 0 does not break because 8 >
        // 9 is false; at index 1 after is true, so the insert position is 1.
        for ((index, item) in items.withIndex()) {
            if (item is FlaggedTask) {
                val oldMessage = item.task.message
                continues =
                    (oldMessage.id == -1L && message.id == -1L) ||
                            oldMessage.id != -1L && message.id != -1L
                dateResult = if (oldMessage.createdAt.isBefore(message.createdAt)
                    || oldMessage.createdAt.isEqual(message.createdAt)
                ) {
                    index
                } else {
                    -1
                }
                after = message.id > oldMessage.id
                same = message.isSame(oldMessage)
                if (same) {
                    idResult = index
                    break
                }
                // The search stops at the first item created at or before a temporary message, at
                // an item of the other kind (temporary versus real id), or before a real item with
                // a smaller id.
                if ((message.id == -1L && dateResult != -1)
                    || !continues
                    || (message.id != -1L && continues && after)
                ) {
                    idResult = index
                    break
                }
            } else if (item is CaptionItem) {
                idResult = -1
                break
            }
        }
        if (!same) {
            // This fallback applies when nothing matched, the last item seen was the same kind,
            // and either its id was not lower or it was created later. Real ids then go to size,
            // or to size - 1 when the last id was lower, and temporary ids go to 0.
            if (idResult == -1 && (!after || dateResult == -1) && continues) {
                idResult = if (message.id != -1L) {
                    if (after) {
                        items.size - 1
                    } else {
                        items.size
                    }
                } else 0
            }
            idResult = idResult.coerceAtLeast(0)
            return IntRange(idResult, -1)
        }
        // Collects the contiguous run of this message's items starting at idResult, so the
        // returned range covers the whole run.
        val subItems = items.subList(idResult, items.size)
        return idResult until idResult + buildList {
            for (subItem in subItems) {
                if (subItem is FlaggedTask && subItem.task.message.isSame(message)) {
                    add(subItem)
                } else if (isNotEmpty()) {
                    break
                }
            }
        }.size
    }

    private fun removeMessageItems(
        items: MutableList<DecoratedItem<*>>,
        task: MessageTask,
        state: DeliveryStatus,
    ): IntRange {
        val message = task.message
        val oldMessageItems = buildList {
            for (item in items) {
                if (item is FlaggedTask && item.task.message.isSame(message)) {
                    add(item)
                } else if (isNotEmpty()) {
                    break
                }
            }
        }

        // A positive id matched to a run whose first item still has id -1 means a temporary item
        // is being replaced by the delivered one.
        val isTempItem = message.id > 0
                && (oldMessageItems.firstOrNull() as? FlaggedTask)?.task?.message?.id == -1L
        if ((state != DeliveryStatus.REMOVE && !isTempItem) || oldMessageItems.isEmpty()) {
            // IntRange(-1, 0) signals that nothing was removed.
            return IntRange(-1, 0)
        }

        val from = items.indexOf(oldMessageItems.first() as DecoratedItem<*>)
        if (oldMessageItems.size > 1) {
            items.subList(from, oldMessageItems.size + from).clear()
        } else {
            items.removeAt(from)
        }

        // The range is one longer than the removed run, so callers use count() - 1; for example,
        // two items removed at 4 give 4..6, count 3, so 2 are removed.
        return IntRange(from, from + oldMessageItems.size)
    }

    private fun createUpdate(
        adapter: ItemAdapter<DecoratedItem<*>>,
        addedItems: List<DecoratedItem<*>>,
        items: List<DecoratedItem<*>>,
        removedAt: Int,
    ): Operation<ItemAdapter<DecoratedItem<*>>> {
        // addedItems must be non-empty, since first() throws on an empty list.
        val addedAt = items.indexOf(addedItems.first())
        // Example: with removedAt -1, addedAt 3, two added items and ten items, from is 2 and to
        // is 6, so the window holds items 2 to 5.
        val from = (if (removedAt != -1) removedAt.coerceAtMost(addedAt) else addedAt)
            .minus(1)
            .coerceAtLeast(0)
        val to = (addedAt + addedItems.size + 1).coerceAtMost(items.size)
        val newItems = items.subList(from, to)
        // The count is measured in the adapter's current list, from where the window's last item
        // sits there, or from the adapter's last index when that item is absent.
        return DiffUpdateOperation(
            items = newItems,
            anchor = null,
            afterPosition = from,
            count = (adapter.adapterItems.indexOf(newItems.last()).takeIf { it != -1 }
                ?: adapter.adapterItems.lastIndex) - from + 1,
        )
    }

    override suspend fun apply(target: ItemAdapter<DecoratedItem<*>>) {
        val items = target.adapterItems.toMutableList()
        // A replaced temporary item is removed from the copy only; createUpdate's window starts at
        // the removal point, so the diff covers it.
        val removedItemIndexes = removeMessageItems(items, messageTask, state)
        if (removedItemIndexes.first != -1 && state == DeliveryStatus.REMOVE) {
            Operation.createRemoveRange(
                position = removedItemIndexes.first,
                count = removedItemIndexes.count() - 1
            ).apply(target)
        }
        if (state == DeliveryStatus.REMOVE) return
        val addedItems = addMessageItems(items)
        createUpdate(target, addedItems, items, removedItemIndexes.first).apply(target)
    }
}
