package co.quateto.discussions.item

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.discussions.R
import app.listcontroller.Decorated
import app.listcontroller.DecoratedItem
import app.listcontroller.Decorations
import app.listcontroller.updateDecorations
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook

/**
 * The banner at the top of the chat list that asks to invite colleagues: it shows the company's
 * invite link, which can be copied, and a button that invites employees.
 */
class InviteEmployeesItem(
    val link: String,
    override var decorations: Decorations,
) : DecoratedItem<InviteEmployeesItem.InviteViewHolder>(), Decorated {
    override val layoutRes: Int = R.layout.item_invite_employees
    override val type: Int = R.id.invite_employees_item

    /** There is one banner, so its id is constant. */
    override fun generateId(): Long = -R.id.invite_employees_item.toLong()

    override fun createViewHolder(v: View): InviteViewHolder = InviteViewHolder(v)

    override fun applyDecorations(decorations: Decorations): Boolean = updateDecorations(decorations)

    override fun equals(other: Any?): Boolean =
        other is InviteEmployeesItem && other.link == link && other.decorations == decorations

    override fun hashCode(): Int = link.hashCode()

    class InviteViewHolder(v: View) : FastAdapter.ViewHolder<InviteEmployeesItem>(v) {
        val linkView: TextView = v.findViewById<TextView>(R.id.link)!!
        val copyView: View = v.findViewById<View>(R.id.copy)!!
        val inviteView: View = v.findViewById<View>(R.id.invite)!!

        override fun bindView(item: InviteEmployeesItem, payloads: List<Any>) {
            linkView.text = item.link
        }

        override fun unbindView(item: InviteEmployeesItem) = Unit
    }

    companion object {
        /** The copy button hands the link to [onCopy]; the invite button calls [onInvite]. */
        fun create(
            onCopy: (String) -> Unit,
            onInvite: () -> Unit,
        ): CustomEventHook<DecoratedItem<*>> = object : CustomEventHook<DecoratedItem<*>>() {
            override fun onBindMany(viewHolder: RecyclerView.ViewHolder): List<View>? =
                (viewHolder as? InviteViewHolder)?.let { listOf(it.copyView, it.inviteView) }

            override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                view.setOnClickListener {
                    val item = FastAdapter.getHolderAdapterItem<InviteEmployeesItem>(viewHolder)
                        ?: return@setOnClickListener
                    if (view.id == R.id.copy) onCopy(item.link) else onInvite()
                }
            }
        }
    }
}
