/*
 * Shows a fixed "new workspace" row tied to one account in a FastAdapter list. The row has no
 * per-item content to bind, so its ViewHolder leaves bind and unbind empty and the layout alone
 * supplies what is shown. Id, equality and hash follow the account, so the adapter sees a change
 * when the account or the decorations change. createClickHook returns a hook on the whole row that
 * passes the clicked item to the caller. Unlike the account and workspace rows, it applies no
 * repeat-click filter.
 */
package com.belbero.workspaces.item

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.ClickEventHook
import com.belbero.model.account.Account
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeOf
import workspaces.R

class NewWorkspaceItem(
    val account: Account,
    override var decorations: Decorations
) : DecoratedItem<NewWorkspaceItem.ViewHolder>(), Decorated {

    override val layoutRes: Int = R.layout.item_new_workspace
    override val type: Int = R.id.new_workspace_item
    override fun createViewHolder(v: View): ViewHolder = ViewHolder(v)
    /**
     * Uses the same id source as AccountItem for the same account; the two are kept apart by their
     * different view type.
     */
    override fun generateId(): Long = account.id
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is NewWorkspaceItem && other.account == account && other.decorations == decorations
    }

    override fun hashCode(): Int = hashCodeOf(account.id)

    class ViewHolder(view: View) : FastAdapter.ViewHolder<NewWorkspaceItem>(view) {
        override fun bindView(item: NewWorkspaceItem, payloads: List<Any>) {
        }

        override fun unbindView(item: NewWorkspaceItem) {
        }
    }

    companion object {
        fun createClickHook(onClick: (NewWorkspaceItem) -> Unit): ClickEventHook<DecoratedItem<*>> {
            return object : ClickEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The whole row is the click target, and only for holders of this type.
                    return if (viewHolder is ViewHolder) viewHolder.itemView else null
                }

                override fun onClick(
                    v: View,
                    position: Int,
                    fastAdapter: FastAdapter<DecoratedItem<*>>,
                    item: DecoratedItem<*>
                ) {
                    // The hook is typed for any DecoratedItem, so this check keeps other row types
                    // from reaching the callback.
                    if (item is NewWorkspaceItem) {
                        onClick.invoke(item)
                    }
                }
            }
        }
    }
}
