/*
 * Shows one workspace of an account as a list row with the company name, employee count, avatar,
 * selection mark and unread badge. The item holds the data and decorations. Its view holder looks
 * up the child views once and fills them in bind. A click hook built in the companion puts a
 * debounced listener on each workspace row. At click time that listener reads the holder's current
 * item and passes it to the callback.
 */
package com.belbero.workspaces.item

import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belbero.images.view.AvatarImageView
import com.belbero.model.account.Account
import com.belbero.model.account.Workspace
import com.belbero.workspaces.R
import app.image.ImageLoader
import kotlin.jvm.internal.Ref
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import ui.view.resolveColorStateList

class WorkspaceItem constructor(
    val account: Account,
    val workspace: Workspace,
    val selected: Boolean,
    decorations: Decorations
) : DecoratedItem<WorkspaceItem.WorkspaceItemViewHolder>(), Decorated {

    override var decorations = decorations

    override val layoutRes: Int
        get() = R.layout.ws_item_workspace

    override val type: Int
        get() = R.id.item_workspaces_workspace_item

    /**
     * The profile id is the adapter's item id and also feeds hashCode.
     */
    override fun generateId() = workspace.profile.id

    override fun createViewHolder(v: View) = WorkspaceItemViewHolder(v)

    /**
     * Only workspace and decorations are compared. Account and selected take no part.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true

        if (other is WorkspaceItem) {
            if (other.workspace == workspace && decorations == other.decorations) {
                return true
            }
        }

        return false
    }

    override fun hashCode() = workspace.profile.id.hashCode()

    class WorkspaceItemViewHolder(view: View) : CoroutineViewHolder<WorkspaceItem>(view) {

        // Each child view is looked up once per holder. The !! makes construction fail at once if
        // the layout lacks one of these ids.
        private val avatarView: AvatarImageView = view.findViewById<AvatarImageView>(R.id.workspace_user_pic)!!
        private val nameView: TextView = view.findViewById<TextView>(R.id.workspace_name)!!
        private val employeesView: TextView = view.findViewById<TextView>(R.id.workspace_employees)!!
        private val iconView: ImageView = view.findViewById<ImageView>(R.id.workspace_icon)!!
        private val badgeView: TextView = view.findViewById<TextView>(R.id.workspace_dialogs)!!

        override fun bind(item: WorkspaceItem, payloads: List<Any>) {
            // Falls back to a localized placeholder when the company has no name.
            nameView.text = item.workspace.company.name ?: itemView.context.getString(R.string.ws_no_name)
            // The employee count both picks the plural form and fills the format argument. For
            // example, in English 1 selects the singular string and 5 the plural one.
            employeesView.text = itemView.context.resources.getQuantityString(
                R.plurals.ws_profile_people,
                item.workspace.company.employees,
                item.workspace.company.employees
            )

            ImageLoader.displayDefault(item.workspace.company.avatarImage(), avatarView)

            // Both branches set the icon and its tint, so a recycled holder never keeps the
            // previous row's selection look.
            if (item.selected) {
                iconView.setImageResource(R.drawable.ws_ic_selected)
                iconView.imageTintList = resolveColorStateList(R.color.ws_accent, itemView.context)
            } else {
                iconView.setImageResource(R.drawable.ws_ic_unselected)
                iconView.imageTintList = resolveColorStateList(R.color.ws_inactive, itemView.context)
            }

            // The badge shows only for a positive unread count. Its text is set in either case.
            badgeView.isVisible = item.workspace.unreadMessagesCount > 0
            badgeView.text = item.workspace.unreadText()
        }
    }

    companion object {
        fun createClickHandler(
            onClick: (WorkspaceItem) -> Unit
        ): CustomEventHook<DecoratedItem<*>> = WorkspaceItemClickDelegate(onClick)

        private class WorkspaceItemClickDelegate(
            private val onClick: (WorkspaceItem) -> Unit
        ) : CustomEventHook<DecoratedItem<*>>() {
            // The exact holder class is matched, so only workspace rows get the listener.
            // Returning null tells the hook to skip other holders.
            override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                when (viewHolder.javaClass) {
                    WorkspaceItemViewHolder::class.java -> viewHolder.itemView
                    else -> null
                }

            override fun attachEvent(
                view: View,
                viewHolder: RecyclerView.ViewHolder
            ) {
                // This cast holds because onBind returns a view only for WorkspaceItemViewHolder.
                viewHolder as WorkspaceItemViewHolder
                // Each attached row gets its own LongRef starting at 0, so debouncing works per
                // row.
                view.setOnClickListener(
                    DebouncedClickListener(
                        lastClickTime = Ref.LongRef(),
                        delayMillis = 300,
                        updateOnRejected = false,
                        holder = viewHolder,
                        onItemClick = onClick
                    )
                )
            }

            private class DebouncedClickListener(
                private var lastClickTime: Ref.LongRef,
                private val delayMillis: Long,
                private val updateOnRejected: Boolean,
                private val holder: WorkspaceItemViewHolder,
                private val onItemClick: (WorkspaceItem) -> Unit
            ) : View.OnClickListener {
                override fun onClick(v: View) {
                    val currentTimeStamp: Long = SystemClock.elapsedRealtime()

                    // A click passes only if more than delayMillis have passed since the last
                    // accepted one. For example, with the last click at 1000 and a delay of 300, a
                    // click at 1300 is dropped and one at 1301 is accepted.
                    if (lastClickTime.element + delayMillis < currentTimeStamp) {
                        lastClickTime.element = currentTimeStamp
                        // The item is read from the holder at click time, so a rebound row reports
                        // its current workspace. Nothing is invoked when no item is found.
                        FastAdapter.getHolderAdapterItem<WorkspaceItem>(holder)?.let {
                            onItemClick.invoke(it)
                        }
                    }

                    // When true, rejected clicks also restart the window, so rapid tapping stays
                    // blocked. The hook above passes false.
                    if (updateOnRejected) {
                        lastClickTime.element = currentTimeStamp
                    }
                }
            }
        }
    }
}
