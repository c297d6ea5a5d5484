/*
 * A list row that shows an icon and a title from resource ids and is keyed by its id. The
 * companion builds a hook that the adapter attaches to each ButtonItemViewHolder's root view. The
 * hook wraps the click callback in a debounce that reads the bound item when the click happens.
 * Equality compares all four fields, while the hash uses only id.
 */
package co.quateto.discussions.item

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discussions.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeLong
import kotlin.jvm.internal.Ref

class ButtonItem(
    val id: Any,
    val iconRes: Int,
    val titleRes: Int,
    override var decorations: Decorations
) : DecoratedItem<ButtonItem.ButtonItemViewHolder>(), Decorated {
    override val layoutRes: Int = R.layout.item_button
    override val type: Int = R.id.button_item
    /**
     * The adapter identifier is derived from id alone, so two items with the same id get the same
     * identifier even if their icon or title differ.
     */
    override fun generateId(): Long = hashCodeLong(id)
    override fun createViewHolder(v: View): ButtonItemViewHolder = ButtonItemViewHolder(v)

    companion object {
        // Ignores clicks that come within intervalMs of the last handled one.
        class ButtonItemDebouncedClickListener(
            private val lastClick: Ref.LongRef,
            private val intervalMs: Long,
            private val updateLastClickAlways: Boolean,
            private val viewHolder: ButtonItemViewHolder,
            private val onItemClick: (Context, ButtonItem) -> Unit,
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                val time = SystemClock.elapsedRealtime()
                // The comparison is strict. With lastClick at 1000 and intervalMs 300, a click at
                // 1300 is ignored and a click at 1301 goes through. The starting value of 0 lets
                // the first click pass once uptime exceeds intervalMs.
                if (lastClick.element + intervalMs < time) {
                    lastClick.element = time
                    // The item is looked up from the holder at click time, so the callback gets
                    // whatever is bound now. If nothing is bound, no callback runs, but the time
                    // was already recorded.
                    FastAdapter.getHolderAdapterItem<ButtonItem>(viewHolder)?.let { onItemClick(v.context, it) }
                }
                // When true, ignored clicks also restart the window, so steady taps faster than
                // intervalMs never get through. The binder passes false.
                if (updateLastClickAlways) {
                    lastClick.element = time
                }
            }
        }

        class ButtonItemClickBinder(
            private val onItemClick: (Context, ButtonItem) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // This is an exact class match, so subclasses of the holder get no hook.
                return if (viewHolder.javaClass == ButtonItemViewHolder::class.java) {
                    viewHolder.itemView
                } else {
                    null
                }
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder
            ) {
                // onBind hands out a view only for this exact holder class, so that is the only
                // kind of holder that reaches here.
                val vh = viewHolder as ButtonItemViewHolder

                // Each attached holder gets its own LongRef, so the 300 ms window applies per row
                // view and is not shared across rows.
                view.setOnClickListener(ButtonItemDebouncedClickListener(
                    lastClick = Ref.LongRef().apply { element = 0 },
                    intervalMs = 300L,
                    updateLastClickAlways = false,
                    viewHolder = vh,
                    onItemClick = onItemClick,
                ))
            }
        }

        fun createBinder(onClick: (Context, ButtonItem) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return ButtonItemClickBinder(onClick)
        }
    }


    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ButtonItem) return false

        return (id == other.id) &&
                (iconRes == other.iconRes) &&
                (titleRes == other.titleRes) &&
                (decorations == other.decorations)
    }

    /**
     * The hash uses id only. This stays consistent with equals, because items that are equal
     * always share an id.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        return result
    }

    override fun applyDecorations(decorations: Decorations): Boolean =
        updateDecorations(decorations)

    class ButtonItemViewHolder(v: View) : FastAdapter.ViewHolder<ButtonItem>(v) {
        // The !! makes construction fail at once if the layout lacks these views.
        private val iconView: ImageView = v.findViewById<ImageView>(R.id.icon)!!
        private val titleView: TextView = v.findViewById<TextView>(R.id.title)!!

        // Payloads are ignored, so every bind sets both the icon and the title again.
        override fun bindView(item: ButtonItem, payloads: List<Any>) {
            iconView.setImageResource(item.iconRes)
            titleView.setText(item.titleRes)
        }

        override fun unbindView(item: ButtonItem) = Unit
    }
}
