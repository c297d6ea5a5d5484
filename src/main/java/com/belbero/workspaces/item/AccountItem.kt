/*
 * Shows one account as a list row with a title built from its email, an SSO marker and an action
 * button, for a FastAdapter list. The item gives the adapter its layout, view type, a stable id
 * taken from the account id, and equality over account and decorations, so the adapter can tell
 * changed rows from unchanged ones. ViewHolder looks up its views once and fills them on each
 * bind. createClickHook builds an event hook that the adapter attaches to each row's action
 * button. At click time the hook finds the row's current item and passes it, with the button, to
 * the caller, and it drops rapid repeat clicks.
 */
package com.belbero.workspaces.item

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import com.belbero.model.account.Account
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.phone.hashCodeOf
import workspaces.R

class AccountItem(
    val account: Account,
    override var decorations: Decorations
) : DecoratedItem<AccountItem.ViewHolder>(), Decorated {

    override val layoutRes: Int = R.layout.item_account
    override val type: Int = R.id.account_item
    override fun createViewHolder(v: View): ViewHolder = ViewHolder(v)
    override fun generateId(): Long = account.id
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        return other is AccountItem && other.account == account && other.decorations == decorations
    }

    /**
     * Only the id is hashed, so two items that differ only in decorations get the same hash;
     * equals still tells them apart.
     */
    override fun hashCode(): Int = hashCodeOf(account.id)

    class ViewHolder(view: View): CoroutineViewHolder<AccountItem>(view) {
        // The layout must contain these ids, or the !! throws when the holder is created.
        private val titleView: TextView = view.findViewById<TextView>(R.id.account_name)!!
        private val ssoView: TextView = view.findViewById<TextView>(R.id.sso)!!
        val actionButton: MaterialButton = view.findViewById<MaterialButton>(R.id.action_button)!!

        override fun bindView(item: AccountItem, payloads: List<Any>) {
            val context = itemView.context
            // A null or blank email falls back to the uid, so the title always has an identifier
            // to show.
            val email = item.account.email.takeIf { !it.isNullOrBlank() } ?: item.account.uid.toString()
            titleView.text = context.getString(R.string.account_title, email)
            // GONE rather than INVISIBLE, so non-SSO rows take no space for the marker.
            ssoView.visibility = if (item.account.sso) View.VISIBLE else View.GONE
        }
    }

    companion object {
        fun createClickHook(
            onClick: (AccountItem, View) -> Unit
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The hook is attached only to rows of this holder type, and there only to the
                    // action button.
                    return if (viewHolder is ViewHolder) viewHolder.actionButton else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    // onBind returns a view only for this ViewHolder, so both casts hold for the
                    // views the adapter passes in.
                    val button = view as MaterialButton
                    val holder = viewHolder as ViewHolder
                    // Clicks arriving within the interval after an accepted click are ignored
                    var lastClickTime = 0L
                    // Example: with lastClickTime at 0, a click at 1000 ms is accepted (300 <
                    // 1000). A click at 1200 is ignored, since 1300 is not below 1200. A click at
                    // 1301 is accepted again.
                    val interval = 300L
                    val resetOnEveryClick = false
                    button.setOnClickListener {
                        val elapsedRealtime = SystemClock.elapsedRealtime()
                        if (lastClickTime + interval < elapsedRealtime) {
                            lastClickTime = elapsedRealtime
                            // The item is resolved per click, not at attach time, because the
                            // holder is recycled and may show a different account later; if no
                            // item is found, the click is dropped.
                            val item = FastAdapter.getHolderAdapterItem<AccountItem>(holder)
                            if (item != null) {
                                onClick(item, holder.actionButton)
                            }
                        }
                        // With the flag false, only accepted clicks move the window start.
                        if (resetOnEveryClick) {
                            lastClickTime = elapsedRealtime
                        }
                    }
                }
            }
        }
    }
}
