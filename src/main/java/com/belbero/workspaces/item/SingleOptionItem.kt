/*
 * Base for radio-list rows that each stand for one value, with at most one row selected at a time.
 * Subclasses give the value and a string-resource title; id, equality and hash all derive from the
 * value and decorations. The checked state comes from FastAdapter's selection state, so the radio
 * button only mirrors it. Two hooks, one on the whole row and one on the radio button itself,
 * apply the same rule: when an unselected row is tapped, clear the previous selection, refresh
 * that row and select the tapped one. Both hooks need a SelectExtension registered on the adapter.
 */
package com.belbero.workspaces.item

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.mikepenz.fastadapter.select.SelectExtension
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeLong
import app.phone.hashCodeOf
import app.R

abstract class SingleOptionItem<T>(
    val value: T,
    private val title: Int,
    override var decorations: Decorations
) : DecoratedItem<SingleOptionItem.ViewHolder<T>>(), Decorated {

    override val layoutRes: Int = R.layout.item_single_option
    override val type: Int = R.id.single_option_item
    override fun createViewHolder(v: View): ViewHolder<T> = ViewHolder(v)
    /**
     * The id is derived from the value's hash, so two distinct values with the same hash would
     * share an id.
     */
    override fun generateId(): Long = hashCodeLong(value)

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is SingleOptionItem<*> && other.value == value && other.decorations == decorations
    }

    override fun hashCode(): Int = hashCodeOf(value)

    class ViewHolder<T>(view: View): FastAdapter.ViewHolder<SingleOptionItem<T>>(view) {
        private val titleView: TextView = view.findViewById<TextView>(R.id.title)!!
        val radioButton: RadioButton = view.findViewById<RadioButton>(R.id.radio_button)!!

        override fun bindView(item: SingleOptionItem<T>, payloads: List<Any>) {
            titleView.setText(item.title)
            // isSelected is the adapter's selection flag for this item, so the radio button is
            // redrawn from that state on each bind.
            radioButton.isChecked = item.isSelected
        }

        override fun unbindView(item: SingleOptionItem<T>) {
        }
    }

    companion object {

        /**
         * Makes a tap anywhere on the row select it.
         */
        fun createCheckHook(): ClickEventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return if (viewHolder is ViewHolder<*>) viewHolder.itemView else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // Tapping the row that is already selected does nothing, so the selection
                    // can't be cleared by tapping it.
                    if (!item.isSelected) {
                        // The adapter must have a SelectExtension added, or the !! throws on the
                        // first tap.
                        val selectExtension = fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>(SelectExtension::class.java)!!
                        val selected = selectExtension.selections
                        if (selected.isNotEmpty()) {
                            // Only the first stored position is read; deselect() below clears all
                            // selections anyway. Example: with row 2 selected, tapping row 5
                            // deselects, refreshes row 2 so its radio unchecks, then selects 5.
                            val previousSelectedPosition = selected.iterator().next()
                            selectExtension.deselect()
                            // Rebinds the old row so its radio button shows unchecked.
                            fastAdapter.notifyItemChanged(previousSelectedPosition)
                        }
                        selectExtension.select(position)
                    }
                }
            }
        }

        /**
         * Same selection rule as createCheckHook, but attached to the radio button itself.
         */
        fun createRadioHook(): ClickEventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    return if (viewHolder is ViewHolder<*>) viewHolder.radioButton else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    if (!item.isSelected) {
                        val selectExtension = fastAdapter.getExtension<SelectExtension<DecoratedItem<*>>>(SelectExtension::class.java)!!

                        val selected = selectExtension.selections
                        if (selected.isNotEmpty()) {
                            val previousSelectedPosition = selected.iterator().next()
                            selectExtension.deselect()
                            // Without this refresh, the previously chosen row would keep showing a
                            // checked radio button.
                            fastAdapter.notifyItemChanged(previousSelectedPosition)
                        }
                        selectExtension.select(position)
                    }
                }
            }
        }
    }
}
