/*
 * Shows a message task as a list row by rendering the task's message into a single TextView, using
 * the stored current user id. The item keeps the task, a flag value and that user id. Because
 * flags is read-only, withFlags builds a new item that carries over the task, decorations and user
 * id. The row id is taken from the message id.
 */
package co.quateto.messenger.item

import android.view.View
import android.widget.TextView
import app.chat.interaction.LayoutRes
import app.chat.interaction.ViewIdRes
import app.chat.tasks.FlaggedTask
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.markup.renderMessage
import app.message.task.MessageTask
import com.mikepenz.fastadapter.FastAdapter.ViewHolder

class SystemMessageItem(
    private val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations = Decorations(),
    private val currentUserId: Long
) : DecoratedItem<SystemMessageItem.SystemMessageItemHolder>(), FlaggedTask, Decorated {
    override val layoutRes: Int get() {
        return LayoutRes.item_system_message
    }

    /**
     * An item rebuilt by withFlags keeps the same id because it wraps the same task.
     */
    override fun generateId(): Long {
        return task.message.id
    }

    override fun createViewHolder(v: View): SystemMessageItemHolder {
        return SystemMessageItemHolder(v)
    }

    override fun withFlags(newFlags: Int): SystemMessageItem {
        return SystemMessageItem(
            task,
            newFlags,
            decorations,
            currentUserId
        )
    }

    override val type: Int get() {
        return ViewIdRes.system_message_item
    }

    override val task: MessageTask get() {
        return messageTask
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(this, decorations)
    }

    class SystemMessageItemHolder(itemView: View) :
        ViewHolder<SystemMessageItem>(itemView) {
        /**
         * The cast requires the layout's root view to be the TextView itself; any other root type
         * throws ClassCastException when the holder is created.
         */
        private val textView: TextView = itemView as TextView
        override fun unbindView(item: SystemMessageItem) {
            // Clearing the text on unbind keeps a recycled view from briefly showing the previous
            // message.
            textView.text = null
        }

        override fun bindView(item: SystemMessageItem, payloads: List<Any>) {
            textView.renderMessage(
                message = item.task.message,
                currentUserId = item.currentUserId,
                parseLocalEntries = false
            )
        }
    }
}
