/*
 * Shows one caption line in a row whose root view is a TextView, with a lock icon drawn beside the
 * text when the item is locked.
 */
package co.quateto.items.common

import android.view.View
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeOf
import co.quateto.items.common.res.Icons
import co.quateto.items.common.res.LayoutIds
import co.quateto.items.common.res.ViewIds
import ui.view.setCompoundDrawablesRes

class CaptionItem(
    private val content: CharSequence,
    private val isLocked: Boolean = false,
    override var decorations: Decorations = Decorations()
) : DecoratedItem<CaptionItem.CaptionViewHolder>(), Decorated {

    override val type: Int = ViewIds.captionType
    override val layoutRes: Int = LayoutIds.captionLayout

    override fun createViewHolder(view: View): CaptionViewHolder =
        CaptionViewHolder(view)

    /**
     * Besides matching content and lock state, equality also requires isContentSame(other) to
     * hold.
     */
    override fun equals(other: Any?): Boolean = other === this || (
        other is CaptionItem &&
            other.content == content &&
            other.isLocked == isLocked &&
            isContentSame(other)
        )

    /**
     * The hash covers only content, which equals also compares, so equal items hash alike;
     * captions differing only in lock state collide.
     */
    override fun hashCode(): Int =
        hashCodeOf(content)

    override fun applyDecorations(newDecorations: Decorations): Boolean =
        updateDecorations(newDecorations)

    class CaptionViewHolder(itemView: View) : FastAdapter.ViewHolder<CaptionItem>(itemView) {
        // The row's root view must itself be a TextView, or this cast throws.
        private val textView: TextView = itemView as TextView

        override fun bindView(item: CaptionItem, payloads: List<Any>) {
            textView.text = item.content
            // The call is made on every bind, with 0 when unlocked, so each bind overwrites the
            // recycled view's previous drawable setting.
            textView.setCompoundDrawablesRes(
                if (item.isLocked) Icons.lockIcon else 0
            )
        }

        override fun unbindView(item: CaptionItem) {
        }
    }
}
