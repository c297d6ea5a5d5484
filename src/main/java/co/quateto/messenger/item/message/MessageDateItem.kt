/*
 * Shows a date header row in a message list by formatting a Joda DateTime with formatDate against
 * the row view's context. The row id is the date's epoch milliseconds. Two headers built for the
 * same instant therefore share an id, while two times on the same day that differ by even one
 * millisecond get different ids.
 */
package co.quateto.messenger.item.message

import android.view.View
import android.widget.TextView
import app.chat.interaction.LayoutRes
import app.chat.interaction.ViewIdRes
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.formatDate
import com.mikepenz.fastadapter.FastAdapter.ViewHolder
import org.joda.time.DateTime

class MessageDateItem(
    private val date: DateTime,
    override var decorations: Decorations = Decorations()
): DecoratedItem<MessageDateItem.MessageDateItemHolder>(), Decorated {
    override val layoutRes: Int get() {
        return LayoutRes.item_message_date
    }

    override fun createViewHolder(v: View): MessageDateItemHolder {
        return MessageDateItemHolder(v)
    }

    override val type: Int get() {
        return ViewIdRes.message_date_item
    }

    override fun generateId(): Long {
        // For example, a DateTime whose millis value is 1000 yields the row id 1000L.
        return getDate().millis
    }

    fun getDate(): DateTime {
        return date
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(this, decorations)
    }

    class MessageDateItemHolder(view: View): ViewHolder<MessageDateItem>(view) {
        /**
         * requireViewById throws if the layout has no message_date_text view, so a broken layout
         * fails when the holder is built rather than at bind time.
         */
        private val textView: TextView = view.requireViewById<TextView>(ViewIdRes.message_date_text)
        override fun bindView(
            item: MessageDateItem,
            payloads: List<Any>
        ) {
            textView.text = item.getDate().formatDate(itemView.context)
        }

        /**
         * Nothing to clear, since bindView overwrites the text on every bind.
         */
        override fun unbindView(item: MessageDateItem) {}
    }
}
