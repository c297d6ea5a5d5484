/*
 * Provides a base list item whose selection is shown by either a checkbox or a radio button. The
 * view holder shows one of the two controls and checks it from the item's selection state in
 * bindCommon. Row identity comes from the subclass's itemId2, while equality compares model and
 * decorations. The companion supplies multi- or single-select event hooks for the row view and for
 * the matching control.
 */
package com.belbero.select

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.phone.hashCodeOf
import com.mikepenz.fastadapter.listeners.EventHook
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.chat.model.MultiSelectHandler
import selection.R
import app.chat.model.SingleSelectHandler
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton

abstract class SelectableItem<Model> : DecoratedItem<SelectableItem.SelectableViewHolder<SelectableItem<Model>>>(),
    Decorated {

    abstract val model: Model

    init {
        isSelectable = true
    }

    protected abstract val itemId2: Long

    /**
     * The list's item id is whatever the subclass reports as itemId2.
     */
    override fun generateId(): Long = itemId2

    abstract class SelectableViewHolder<Item : DecoratedItem<*>>(
        view: View,
        private val multiSelect: Boolean
    ) : CoroutineViewHolder<Item>(view) {

        val checkBox: MaterialCheckBox = view.requireViewById<MaterialCheckBox>(R.id.appCheckBox)
        val radioButton: MaterialRadioButton = view.requireViewById<MaterialRadioButton>(R.id.appRadioButton)

        init {
            // Exactly one control is shown. GONE also removes the hidden one from layout.
            checkBox.visibility = if (multiSelect) View.VISIBLE else View.GONE
            radioButton.visibility = if (multiSelect) View.GONE else View.VISIBLE
        }

        open fun bindCommon(item: Item, payloads: List<Any>) {
            // Both controls are set on every bind, so a recycled holder never keeps a stale
            // checked state, and the hidden control stays unchecked.
            checkBox.isChecked = multiSelect && item.isSelected
            radioButton.isChecked = !multiSelect && item.isSelected
        }

    }

    /**
     * Hashing uses only the model. Items that are equal share a model, so they also share a hash,
     * even when their decorations differ.
     */
    override fun hashCode(): Int {
        return hashCodeOf(model)
    }

    override fun equals(other: Any?): Boolean {
        return (other === this) || (other is SelectableItem<*> &&
                (other.model == model) && (other.decorations == decorations))
    }

    override fun applyDecorations(decorations: Decorations): Boolean {
        return super.applyDecorations(decorations)
    }

    companion object {

        /**
         * The getter builds new handlers on each access. The control picker returns null for
         * holders that are not a SelectableViewHolder.
         */
        val checkBoxSpecs: List<EventHook<DecoratedItem<*>>>
            get() = listOf(
                MultiSelectHandler(pickView = { it.itemView }),
                MultiSelectHandler(pickView = { (it as? SelectableViewHolder<*>)?.checkBox }),
            )

        val radioSpecs: List<EventHook<DecoratedItem<*>>>
            get() = listOf(
                SingleSelectHandler(pickView = { it.itemView }),
                SingleSelectHandler(pickView = { (it as? SelectableViewHolder<*>)?.radioButton }),
            )

    }

}
