/*
 * Describes one tag row in a FastAdapter list: it shows the tag's colour, name and relation count,
 * plus an action button when the row allows actions. createBinder builds one event hook for the
 * adapter. The hook attaches to each holder of this row type and wires a row click and an
 * action-button click. Both clicks are throttled separately and resolve the bound item only when
 * the click happens. bindView then refreshes the views for whichever item the recycled holder
 * currently shows.
 */
package com.belbero.chat.item

import com.mikepenz.fastadapter.FastAdapter
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import app.phone.hashCodeOf
import com.google.android.material.button.MaterialButton
import com.belbero.model.tag.Tag
import com.mikepenz.fastadapter.listeners.CustomEventHook
import chat.BindingIds
import chat.LayoutIds
import chat.PluralIds

class GroupTagItem(
    val groupTag: Tag,
    private val hasActions: Boolean,
    override var decorations: Decorations,
) : DecoratedItem<GroupTagItem.ViewHolder>(), Decorated {

    override val layoutRes: Int
        get() = LayoutIds.itemGroupTag

    override val type: Int
        get() = BindingIds.groupTagItem

    /**
     * The adapter id is the negated tag id, so a tag with id 7 gets item id -7.
     */
    override fun generateId() = -groupTag.id

    override fun createViewHolder(itemView: View) = ViewHolder(itemView)

    override fun applyDecorations(decorations: Decorations) =
        this.updateDecorations(decorations)

    /**
     * Two items are equal only when their tags are equal and isContentSame also holds. Items that
     * differ only in decorations or content therefore count as changed.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return (other is GroupTagItem)
                && other.groupTag == groupTag
                && other.isContentSame(this)
    }

    /**
     * Hashes only the tag, which stays consistent with equals because equal items always share the
     * tag.
     */
    override fun hashCode(): Int {
        return hashCodeOf(groupTag)
    }

    companion object {

        fun createBinder(
            onClick: (GroupTagItem) -> Unit,
            onActions: (GroupTagItem) -> Unit,
        ) = object : CustomEventHook<DecoratedItem<*>>() {

            // Returns the row view only for this exact holder class, subclasses excluded. A null
            // result makes the hook skip every other row type.
            override fun onBind(viewHolder: RecyclerView.ViewHolder) =
                if (viewHolder::class.java == ViewHolder::class.java) {
                    (viewHolder as ViewHolder).itemView
                } else {
                    null
                }

            // The cast depends on onBind having returned a view only for this holder class.
            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                (viewHolder as ViewHolder).apply {

                    // Clicks within 300 ms of the last accepted click are ignored.
                    val throttleEveryClick = false

                    // Each listener keeps its own timestamp in this closure, so row clicks and
                    // action clicks are throttled independently for each holder. For example, if a
                    // click is accepted at 1000 ms, a click at 1250 ms is dropped and one at 1301
                    // ms passes.
                    var lastItemClick = 0L
                    itemView.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastItemClick + 300L < elapsedRealtime) {
                            lastItemClick = elapsedRealtime
                            // The item is looked up at click time, so a recycled holder reports
                            // its current item. If no item is bound, nothing is called.
                            FastAdapter.getHolderAdapterItem<GroupTagItem>(viewHolder)?.let { item ->
                                onClick(item)
                            }
                        }
                        if (throttleEveryClick) {
                            lastItemClick = elapsedRealtime
                        }
                    }

                    var lastActionClick = 0L
                    actionButton.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastActionClick + 300L < elapsedRealtime) {
                            lastActionClick = elapsedRealtime
                            FastAdapter.getHolderAdapterItem<GroupTagItem>(viewHolder)?.let { item ->
                                if (item.hasActions) {
                                    onActions(item)
                                }
                            }
                        }
                        if (throttleEveryClick) {
                            lastActionClick = elapsedRealtime
                        }
                    }
                }
            }
        }
    }

    class ViewHolder(view: View) : FastAdapter.ViewHolder<GroupTagItem>(view) {

        /**
         * Each lookup uses !!, so creating the holder throws if the layout lacks any of these ids.
         */
        private val colorView = view
            .findViewById<ImageView>(BindingIds.tagColor)!!

        private val nameView: TextView = view
            .findViewById<TextView>(BindingIds.tagName)!!

        private val relationsView = view
            .findViewById<TextView>(BindingIds.tagRelations)!!

        /**
         * Left public because the event hook sets its click listener.
         */
        val actionButton = view
            .findViewById<MaterialButton>(BindingIds.actionButton)!!

        override fun bindView(item: GroupTagItem, payloads: List<Any>) {
            item.groupTag
                .let { tag ->
                    colorView.setBackgroundColor(
                        tag.color(colorView.context)
                    )
                }

            nameView.text = item.groupTag.name

            relationsView.apply {
                // A count of 3 shows "3 " followed by the plural string that the resources select
                // for the quantity 3.
                text = "${item.groupTag.relationsCount} " +
                    resources.getQuantityString(
                        PluralIds.relations,
                        item.groupTag.relationsCount
                    )
            }

            actionButton.apply {
                visibility = if (item.hasActions) View.VISIBLE else View.GONE
            }
        }

        override fun unbindView(item: GroupTagItem) {
        }
    }
}
