/*
 * Describes a FastAdapter row that pairs a text label with a switch, plus a hook that reports user
 * toggles as item and checked-state pairs. The stable id comes only from the caller's id object,
 * so a row keeps its id when its checked state or text changes. Binding sets the switch while its
 * tag is true, and SwitchCheckedListener skips callbacks while that tag is true, so only changes
 * made by the user reach the callback. Clicks on the whole row go through a debounced listener
 * that toggles the switch, which then reports through the same checked listener.
 */
package co.quateto.items.common

import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.mikepenz.fastadapter.FastAdapter
import com.google.android.material.switchmaterial.SwitchMaterial
import co.quateto.items.common.res.ItemIds
import co.quateto.items.common.res.ItemLayouts
import kotlin.jvm.internal.Ref
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeLong
import app.phone.hashCodeOf

class SwitchItem(
    @JvmField val id: Any,
    @StringRes private val textRes: Int,
    private val checked: Boolean,
    override var decorations: Decorations,
) : DecoratedItem<SwitchItem.SwitchViewHolder>(), Decorated {

    override val layoutRes: Int = ItemLayouts.switchItem

    override val type: Int = ItemIds.switchItem

    override fun createViewHolder(v: View): SwitchViewHolder {
        return SwitchViewHolder(v)
    }

    /**
     * Only id feeds the hash, so an item rebuilt with checked flipped from false to true keeps the
     * same id.
     */
    override fun generateId(): Long {
        return hashCodeLong(id)
    }

    /**
     * Unlike generateId, equality also covers the text, the checked state and the decorations, and
     * the decorations are compared with == directly.
     */
    override fun equals(other: Any?): Boolean {
        return (other === this) ||
                (other is SwitchItem &&
                        other.id == id &&
                        other.textRes == textRes &&
                        other.checked == checked &&
                        other.decorations == decorations)
    }

    override fun hashCode(): Int {
        return hashCodeOf(
            id,
            textRes,
            checked,
        )
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return updateDecorations(decorations)
    }

    class SwitchViewHolder(view: View) : FastAdapter.ViewHolder<SwitchItem>(view) {

        private val titleView: TextView = view.requireViewById(ItemIds.switchTitle)

        val switchView: SwitchMaterial = view.requireViewById(ItemIds.switchToggle)

        override fun bindView(item: SwitchItem, payloads: List<Any>) {
            titleView.setText(item.textRes)
            // Set silently so that restoring the item's state during binding does not call back
            // into the checked callback.
            switchView.setSwitchCheckedSilently(item.checked)
        }

        // The tag marks programmatic changes so the checked listener ignores them
        private fun SwitchMaterial.setSwitchCheckedSilently(value: Boolean) {
            // The tag must be true before isChecked changes and false afterwards, because the
            // checked listener reads it while the change is being applied.
            tag = true
            isChecked = value
            tag = false
        }

        override fun unbindView(item: SwitchItem) {
        }
    }

    companion object {

        fun createCheckedAdapter(
            onChecked: (SwitchItem, Boolean) -> Unit,
        ): CustomEventHook<DecoratedItem<*>> {
            return SwitchCheckAdapter(onChecked)
        }

        class SwitchCheckAdapter(
            private val callback: (SwitchItem, Boolean) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {
            /**
             * Returns the row view, so attachEvent receives itemView and reaches the switch
             * through the holder.
             */
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                return when (viewHolder.javaClass) {
                    SwitchViewHolder::class.java -> {
                        (viewHolder as SwitchViewHolder).itemView
                    }

                    else -> null
                }
            }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder,
            ) {
                viewHolder as SwitchViewHolder
                viewHolder.switchView.setOnCheckedChangeListener(
                    SwitchCheckedListener(
                        holder = viewHolder,
                        callback = callback,
                    )
                )
                // Each attach makes a fresh LongRef starting at 0, so the first row click is
                // measured against 0. With a last click at 1000 ms, a click at 1200 ms is ignored
                // because 1300 is not below 1200, while a click at 1301 ms toggles and becomes the
                // new mark.
                viewHolder.itemView.setOnClickListener(
                    SwitchDebouncedClickListener(
                        lastClick = Ref.LongRef(),
                        intervalMs = 300,
                        holder = viewHolder,
                    )
                )
            }

            // Toggles the switch on row clicks, ignoring clicks within the interval
            class SwitchDebouncedClickListener(
                private val lastClick: Ref.LongRef,
                private val intervalMs: Long,
                private val restartWindow: Boolean = false,
                private val holder: SwitchViewHolder,
            ) : View.OnClickListener {

                override fun onClick(v: View) {
                    val now = SystemClock.elapsedRealtime()
                    if (lastClick.element + intervalMs < now) {
                        lastClick.element = now
                        holder.switchView.toggle()
                    }
                    // Off here. When on, ignored clicks also move the mark, so taps every 200 ms
                    // keep the switch from toggling again after the first.
                    if (restartWindow) {
                        lastClick.element = now
                    }
                }
            }

            class SwitchCheckedListener(
                private val holder: SwitchViewHolder,
                val callback: (SwitchItem, Boolean) -> Unit,
            ) : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    switch: CompoundButton,
                    isChecked: Boolean
                ) {
                    // A tag that is missing or not a Boolean gives null and counts as a user
                    // change.
                    val isSilent = switch.tag as? Boolean
                    if (isSilent != true) {
                        // Returns without calling back when the holder no longer has an adapter
                        // item.
                        val item = FastAdapter.getHolderAdapterItem<SwitchItem>(holder) ?: return
                        callback.invoke(item, isChecked)
                    }
                }
            }
        }
    }
}
