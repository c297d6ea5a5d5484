/*
 * A list header item whose identity is its title. Equality, hash code and generated id all come
 * from the title text, so two headers with the same title count as the same item. Its view holder
 * assumes the inflated root view is a TextView and writes the title into it on bind. Unbinding
 * leaves the view as it is.
 */
package com.belbero.ui.views.item

import com.mikepenz.fastadapter.FastAdapter
import android.view.View
import android.widget.TextView
import com.belbero.ui.views.LayoutRes
import com.belbero.ui.views.ViewIdRes
import app.listcontroller.DecoratedItem

open class HeaderItem(@JvmField val title: CharSequence) : DecoratedItem<HeaderItem.HeaderViewHolder>() {

    override val type: Int
        get() = ViewIdRes.headerItem

    override val layoutRes: Int
        get() = LayoutRes.itemHeader

    override fun generateId(): Long {
        // Equal titles give equal hash codes and therefore equal ids, so duplicate titles in one
        // list share an id.
        return hashCode().toLong()
    }

    override fun createViewHolder(view: View): HeaderViewHolder {
        return HeaderViewHolder(view)
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) {
            return true
        }
        return other is HeaderItem && title == other.title
    }

    override fun hashCode(): Int {
        return title.hashCode()
    }

    override fun toString(): String {
        return "HeaderItem(title=$title)"
    }

    class HeaderViewHolder(view: View) : FastAdapter.ViewHolder<HeaderItem>(view) {

        override fun bindView(item: HeaderItem, payloads: List<Any>) {
            (itemView as TextView).text = item.title
        }

        override fun unbindView(item: HeaderItem) {
        }
    }
}
