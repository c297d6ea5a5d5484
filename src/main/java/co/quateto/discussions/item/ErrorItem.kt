/*
 * A list row that shows a fixed error layout with a button. The companion builds a hook that the
 * adapter attaches only to that button and wraps the callback in a per-holder debounce. Every
 * ErrorItem shares one identifier, one hash and equality with every other ErrorItem, so the list
 * treats any two of them as the same row.
 */
package co.quateto.discussions.item

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.discussions.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import kotlin.jvm.internal.Ref

class ErrorItem(
    override var decorations: Decorations
) : DecoratedItem<ErrorItem.ErrorItemViewHolder>(), Decorated {
    override val type = R.id.error_item
    /**
     * The value is the negated type id, the same for every instance, so the adapter sees one
     * identity for all error rows.
     */
    override fun generateId() = R.id.error_item.toLong().unaryMinus()
    override val layoutRes = R.layout.item_error
    override fun createViewHolder(v: View) = ErrorItemViewHolder(v)

    companion object {
        // Ignores clicks that come within intervalMs of the last handled one.
        class ErrorItemDebouncedClickListener(
            private val lastClick: Ref.LongRef,
            private val intervalMs: Long,
            private val updateLastClickAlways: Boolean,
            private val viewHolder: ErrorItemViewHolder,
            private val onItemClick: (Context, ErrorItem) -> Unit,
        ) : View.OnClickListener {
            override fun onClick(v: View) {
                val time = SystemClock.elapsedRealtime()
                // Clicks within 300 ms of the last handled one are dropped. For example, after a
                // click at 1000, one at 1300 is ignored and one at 1301 goes through.
                if (lastClick.element + intervalMs < time) {
                    lastClick.element = time
                    // If the holder has no bound item, nothing is called, but the click time still
                    // counts toward the debounce.
                    FastAdapter.getHolderAdapterItem<ErrorItem>(viewHolder)
                        ?.let {
                            onItemClick(v.context, it)
                        }
                }
                if (updateLastClickAlways) {
                    lastClick.element = time
                }
            }
        }

        class ErrorItemClickBinder(
            private val onItemClick: (Context, ErrorItem) -> Unit,
        ) : CustomEventHook<DecoratedItem<*>>() {
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                // Only the button receives the listener, so taps on the rest of the row do
                // nothing. Other holder types get null and no hook.
                return (viewHolder as? ErrorItemViewHolder)
                    ?.button
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder
            ) {
                // The casts hold because onBind returns a non-null view only for
                // ErrorItemViewHolder, and that view is its button.
                val btn = view as Button
                val vh = viewHolder as ErrorItemViewHolder
                btn.setOnClickListener(
                    ErrorItemDebouncedClickListener(
                        lastClick = Ref.LongRef().apply { element = 0 },
                        intervalMs = 300L,
                        updateLastClickAlways = false,
                        viewHolder = vh,
                        onItemClick = onItemClick,
                    )
                )
            }
        }

        fun createBinder(onClick: (Context, ErrorItem) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return ErrorItemClickBinder(onClick)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Any ErrorItem equals any other, even with different decorations. This matches the
        // constant hashCode below.
        if (other is ErrorItem) return true
        return false
    }

    override fun hashCode(): Int = R.id.error_item

    override fun applyDecorations(decorations: Decorations) = updateDecorations(decorations)
    class ErrorItemViewHolder(v: View) : FastAdapter.ViewHolder<ErrorItem>(v) {
        val button: Button = v.findViewById<Button>(R.id.button)!!

        // Nothing depends on the item, so binding leaves the inflated layout as it is.
        override fun bindView(item: ErrorItem, payloads: List<Any>) = Unit
        override fun unbindView(item: ErrorItem) = Unit
    }
}
