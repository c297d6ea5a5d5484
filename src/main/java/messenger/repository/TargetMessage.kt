/*
 * Holds a pending scroll target, a message id and an optional list position, and turns it into a
 * PageRequest action once items are available. An id of Long.MIN_VALUE together with a position of
 * -1 means no target. Every scroll call that finds a target clears it afterwards.
 */
package messenger.repository

import actions2.UiAction
import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import co.quateto.messenger.item.NewMessageItem
import app.chat.scroll.PageRequest

class TargetMessage(messageId: Long, private val actionEmitter: suspend (action: UiAction) -> Unit) {
    private var targetMessageId: Long = messageId
    private var position: Int = -1


    private fun resetTarget() {
        position = -1
        targetMessageId = Long.MIN_VALUE
    }

    fun getTargetMessageId(): Long {
        return targetMessageId
    }

    fun hasTarget(): Boolean {
        return targetMessageId != Long.MIN_VALUE || position != -1
    }

    fun setTarget(messageId: Long, position: Int = -1) {
        this.targetMessageId = messageId
        this.position = position
    }

    suspend fun scroll(items: List<DecoratedItem<*>>) {

        if (targetMessageId == Long.MIN_VALUE && position == -1)
            return

        // Only positive ids ask for an exact match. Other ids, such as the end-of-list id, scroll
        // to a position without one.
        var matchPerfectly = targetMessageId > 0

        // this id stands for the end of the list
        if (position == -1 && targetMessageId == Long.MIN_VALUE + 1) {
            position = items.size - 1
        }

        if (position == -1 && targetMessageId > 0) {
            // A positive id with no position first goes to the new-messages marker if the list has
            // one. The message itself is searched only when there is no marker.
            position = items.indexOfFirst { it is NewMessageItem }
            if (position == -1) {
                position =
                    items.indexOfFirst { it is FlaggedTask && it.task.message.id == targetMessageId }
                matchPerfectly = true
            } else {
                matchPerfectly = false
            }
        }

        if (position == -1) {
            resetTarget()
            return
        }

        val animateFor = if (matchPerfectly) {
            1
        } else {
            // Without an exact match, animateFor counts the task items from position to the end
            // whose message id equals the target. For example, it is 1 when the target appears
            // once below the marker.
            items.subList(position, items.size).count {
                it is FlaggedTask && it.task.message.id == targetMessageId
            }
        }

        val scroll = PageRequest(position, animateFor, matchPerfectly)
        actionEmitter(scroll)

        // Clearing here means each target fires one scroll at most.
        resetTarget()
    }
}
