/*
 * Shows one workspace as a list row with the company avatar and name, for a FastAdapter list.
 * Identity comes from the workspace profile id, and equality compares the whole workspace plus the
 * decorations, so the adapter rebinds when either changes. ViewHolder loads the avatar through
 * ImageLoader and fills the name on each bind. createClickHook attaches a listener to each bound
 * row. That listener drops clicks that come within 300 ms of the last accepted one, looks up the
 * row's current item and hands it to the caller.
 */
package com.belbero.workspaces.item

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.images.view.AvatarImageView
import com.belbero.model.account.Workspace
import app.image.ImageLoader
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeOf
import app.R

class SimpleWorkspaceItem(
    val workspace: Workspace,
    override var decorations: Decorations
) : DecoratedItem<SimpleWorkspaceItem.ViewHolder>(), Decorated {

    override val layoutRes: Int = R.layout.item_simple_workspace
    override val type: Int = R.id.simple_workspace_item
    override fun createViewHolder(v: View): ViewHolder = ViewHolder(v)
    /**
     * The id is the profile id, not a company id, so the adapter treats rows for different
     * profiles of the same company as separate.
     */
    override fun generateId(): Long = workspace.profile.id

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is SimpleWorkspaceItem && workspace == other.workspace && decorations == other.decorations
    }

    /**
     * Hashes the id alone, which stays consistent with equals because equal items share a
     * workspace.
     */
    override fun hashCode(): Int = hashCodeOf(workspace.profile.id)

    class ViewHolder(view: View): FastAdapter.ViewHolder<SimpleWorkspaceItem>(view) {
        private val avatarView: AvatarImageView = view.findViewById<AvatarImageView>(R.id.avatar)!!
        private val nameView: TextView = view.findViewById<TextView>(R.id.title)!!

        override fun bindView(item: SimpleWorkspaceItem, payloads: List<Any>) {
            ImageLoader.displayDefault(item.workspace.company.avatarImage(), avatarView)
            // A company without a name shows the unnamed-company string rather than empty text.
            nameView.text = item.workspace.company.name ?: itemView.context.getString(R.string.unnamed_company)
        }

        override fun unbindView(item: SimpleWorkspaceItem) {
        }
    }

    companion object {
        fun createClickHook(
            onClick: (SimpleWorkspaceItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The whole row is the click target, and only for this holder type.
                    return if (viewHolder is ViewHolder) viewHolder.itemView else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // This cast holds because onBind hands out views only for this ViewHolder.
                    val holder = viewHolder as ViewHolder
                    // Clicks arriving within the interval after an accepted click are ignored
                    var lastClickTime = 0L
                    // lastClickTime lives in this closure, so each attached row keeps its own
                    // window. Example: accepted at 5000 ms, a click at 5250 is ignored and one at
                    // 5301 is accepted.
                    val interval = 300L
                    val resetOnEveryClick = false
                    view.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastClickTime + interval < elapsedRealtime) {
                            lastClickTime = elapsedRealtime
                            // The item is looked up at click time because recycled holders can
                            // show another workspace; a null result means the click is dropped.
                            val item = FastAdapter.getHolderAdapterItem<SimpleWorkspaceItem>(holder)
                            if (item != null) {
                                onClick(item)
                            }
                        }
                        // With the flag false, ignored clicks do not extend the window.
                        if (resetOnEveryClick) {
                            lastClickTime = elapsedRealtime
                        }
                    }
                }
            }
        }
    }
}
