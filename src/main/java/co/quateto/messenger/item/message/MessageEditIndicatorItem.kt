/*
 * Provides a list row tied to a message task and a flag value. Its holder binds nothing, so what
 * it shows comes from its layout alone. Because flags is read-only, withFlags returns a new item
 * with the same task and decorations. Unlike the other message item, it keeps the default
 * generateId and implements FlaggedTask but not Decorated.
 */
package co.quateto.messenger.item.message

import android.view.View
import app.chat.interaction.LayoutRes
import app.chat.interaction.ViewIdRes
import app.chat.tasks.FlaggedTask
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.message.task.MessageTask
import com.mikepenz.fastadapter.FastAdapter.ViewHolder

/**
 * decorations has no default here, so every caller must pass a Decorations instance.
 */
class MessageEditIndicatorItem(
    private val messageTask: MessageTask,
    override val flags: Int,
    override var decorations: Decorations
) : DecoratedItem<MessageEditIndicatorItem.MessageEditIndicatorItemHolder>(), FlaggedTask {
    override val layoutRes: Int get() {
        return LayoutRes.item_message_edit_indicator
    }

    override fun createViewHolder(v: View): MessageEditIndicatorItemHolder {
        return MessageEditIndicatorItemHolder(v)
    }

    /**
     * The same Decorations reference is handed on, so the old and new items share one Decorations
     * object.
     */
    override fun withFlags(newFlags: Int): MessageEditIndicatorItem {
        return MessageEditIndicatorItem(
            messageTask = this.messageTask,
            flags = newFlags,
            decorations = this.decorations
        )
    }

    override val type: Int get() {
        return ViewIdRes.message_edit_indicator_item
    }

    override val task: MessageTask get() {
        return messageTask
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(this, decorations)
    }

    class MessageEditIndicatorItemHolder(itemView: View) : ViewHolder<MessageEditIndicatorItem>(itemView) {
        override fun unbindView(item: MessageEditIndicatorItem) {}

        /**
         * Both callbacks are empty because the item exposes nothing for the row to display.
         */
        override fun bindView(item: MessageEditIndicatorItem, payloads: List<Any>) {}
    }
}
