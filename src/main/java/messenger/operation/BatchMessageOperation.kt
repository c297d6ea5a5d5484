/*
 * Rebuilds the items for a batch of messages inside a chat list adapter. It finds the span of
 * adapter items belonging to any of the given messages and widens it to whole message runs. It
 * then builds new items on Dispatchers.Default, giving the item just after the span as the
 * neighbour. The result goes to the adapter with the span's start and length, or is inserted at
 * the top when none of the messages is present.
 */
package messenger.operation

import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.ItemAdapter
import app.listcontroller.Operation
import com.belbero.model.message.Message
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BatchMessageOperation(
    private val messages: List<Message>,
    private val itemsCreator: suspend (DecoratedItem<*>?) -> List<DecoratedItem<*>>,
) : Operation<ItemAdapter<DecoratedItem<*>>> {
    companion object {

        const val BATCH_SIZE = 8

        /**
         * The arguments are compared in reverse order, so this sorts by descending id.
         */
        private val byId = Comparator<Message> { lhs, rhs ->
            compareValues(rhs.id, lhs.id)
        }

        // Descending by id, then descending by creation time.
        private val byDate = Comparator<Message> { lhs, rhs ->
            val compare = byId.compare(lhs, rhs)
            if (compare != 0) return@Comparator compare
            compareValues(rhs.createdAt, lhs.createdAt)
        }
    }

    // Returns how many items after the first one still belong to [message];
    // with fast == false any non-message item also ends the run.
    private fun findMessageIndex(
        message: Message,
        items: List<DecoratedItem<*>>,
        fast: Boolean,
    ): Int {
        // Index 0 is the matched item itself, so the result counts only the extra items; if
        // nothing stops the run, the result is size - 1.
        items.forEachIndexed { index, item ->
            val flagged = item is FlaggedTask
            val diff = item is FlaggedTask && !item.task.message.isSame(message)
            if (fast) {
                if (diff) {
                    return index - 1
                }
            } else {
                if (diff || !flagged) {
                    return index - 1
                }
            }
        }
        return items.size - 1
    }

    private fun findMessageRange(
        messages: List<Message>,
        items: List<DecoratedItem<*>>,
    ): IntRange {
        // Both sentinels stay unchanged when no item matches, and apply checks for them to choose
        // the top insert.
        var firstMessage = Int.MAX_VALUE
        var lastMessage = Int.MIN_VALUE
        for ((index, item) in items.withIndex()) {
            if (item is FlaggedTask && messages.any { it.isSame(item.task.message) }) {
                firstMessage = firstMessage.coerceAtMost(index)
                lastMessage = lastMessage.coerceAtLeast(index)
            }
        }
        // Example: with matches at 3 and 5 in seven items, item 2 of the same message and item 1
        // not flagged, the reversed list 3,2,1,0 stops at index 2, so first becomes 3 - 1 = 2.
        if (firstMessage != Int.MAX_VALUE) {
            // Walk backwards from the first matching item.
            firstMessage -= findMessageIndex(
                message = (items[firstMessage] as FlaggedTask).task.message,
                items = items.subList(0, firstMessage + 1).reversed(),
                fast = false,
            )
        }
        // Going forward, only a flagged item of another message stops the run, so non-message
        // items after the last match are taken into the span.
        if (lastMessage != Int.MIN_VALUE) {
            lastMessage += findMessageIndex(
                message = (items[lastMessage] as FlaggedTask).task.message,
                items = items.subList(lastMessage, items.size),
                fast = true,
            )
        }
        return IntRange(firstMessage, lastMessage)
    }

    override suspend fun apply(target: ItemAdapter<DecoratedItem<*>>) {
        val messages = messages.sortedWith(byDate)
        val range = findMessageRange(messages, target.adapterItems)
        // With no match, last is Int.MIN_VALUE; last + 1 does not overflow and is clamped to 0, so
        // the neighbour is the top item.
        val insertAt = (range.last + 1).coerceAtLeast(0)
        val lastMessage = target.adapterItems.getOrNull(insertAt)
        val items = withContext(Dispatchers.Default) { itemsCreator(lastMessage) }
        if (range.first == Int.MAX_VALUE && range.last == Int.MIN_VALUE) {
            Operation.insertAt(items, 0).apply(target)
        } else {
            Operation.createInsertAtPosition(items, range.first, range.last - range.first + 1)
                .apply(target)
        }
    }
}
