/*
 * A list row that shows one string resource as a title, with decorations attached. Both the
 * adapter id and the hash come from that resource id, so two toolbar items with the same title
 * share them.
 */
package com.belbero.workspaces.item

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.mikepenz.fastadapter.FastAdapter
import com.belbero.workspaces.R
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations

class ToolbarItem(
    @StringRes
    private val titleRes: Int,
    decorations: Decorations = Decorations()
) : DecoratedItem<ToolbarItem.ToolbarItemViewHolder>(), Decorated {

    override var decorations = decorations

    override val layoutRes: Int
        get() = R.layout.ws_item_toolbar

    override val type = R.id.item_workspaces_toolbar_item

    override fun generateId() = titleRes.toLong()

    override fun createViewHolder(v: View) = ToolbarItemViewHolder(v)

    /**
     * Equality checks the title and the decorations. The hash uses only the title, so items that
     * are equal always share a hash.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        if (other is ToolbarItem) {
            if (other.titleRes == titleRes && other.decorations == decorations) {
                return true
            }
        }

        return false
    }

    override fun hashCode() = titleRes

    class ToolbarItemViewHolder(view: View) : FastAdapter.ViewHolder<ToolbarItem>(view) {
        override fun bindView(item: ToolbarItem, payloads: List<Any>) {
            // The root view of the layout is cast to TextView, so binding throws
            // ClassCastException if ws_item_toolbar has any other root.
            with(itemView as TextView) {
                setText(item.titleRes)
            }
        }

        override fun unbindView(item: ToolbarItem) = Unit
    }
}
