/*
 * Makes ContactFieldItem into an email field. The base class gets the email icon, the hint and the
 * add and remove strings; this class adds an end-icon mail button that passes the field's text to
 * a callback. The holder adds the button once when it is created and sets the email input type on
 * each bind. updateActionVisibility shows the button only when the base asks for it and showMail
 * is true. The hook from create attaches to holders of exactly this class, and its listener sits
 * on the mail button, not on the row.
 */
package co.quateto.fields.properties.item

import android.os.SystemClock
import android.text.InputType
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import com.belbero.model.properties.Property
import com.google.android.material.textfield.TextInputLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import fields.ActionMode
import fields.R
import kotlinx.coroutines.flow.Flow

/**
 * The email field of a profile, with a button that writes to the address (shown when [showMail]).
 */
class EmailFieldItem(
    property: Property,
    actionMode: ActionMode,
    initial: String? = null,
    enabled: Flow<Boolean>,
    @JvmField val showMail: Boolean = true,
) : ContactFieldItem<EmailFieldItem.Holder>(
    property,
    actionMode,
    initial,
    enabled,
    R.drawable.ic_email,
    R.string.email_hint,
    R.string.add_email,
    R.string.remove_email,
) {

    override val type: Int = R.id.email_field_item

    override fun createViewHolder(v: View): Holder = Holder(v)

    companion object {

        /** The mail button's taps, with the field's text at tap time; taps within 300 ms are ignored. */
        fun create(sendMail: (String) -> Unit): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                /**
                 * The exact class check leaves out holders of any subclass of Holder.
                 */
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? =
                    if (viewHolder.javaClass == Holder::class.java) viewHolder.itemView else null

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as Holder
                    // Each holder keeps its own window. Taps at 5000 ms and 5200 ms: the second is
                    // ignored because 5300 is not below 5200, while a tap at 5400 ms passes.
                    var lastClick = 0L
                    viewHolder.mailView.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastClick + 300L < now) {
                            lastClick = now
                            FastAdapter.getHolderAdapterItem<EmailFieldItem>(viewHolder)?.run {
                                // Reads the field's current value at the moment of the tap, not a
                                // value captured when the row was bound.
                                sendMail(valueFlow.value)
                            }
                        }
                    }
                }
            }
        }
    }

    class Holder(view: View) : ContactFieldItem.ContactHolder<EmailFieldItem>(view) {

        val mailView = inflateIconButton(R.drawable.ic_email)

        init {
            inputView.inputLayout.addEndIconView(mailView)
        }

        override fun bind(item: EmailFieldItem, payloads: List<Any>) {
            super.bind(item, payloads)
            inputView.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            // Turns off the layout's built-in end icon, so only the added mail view sits at the
            // end.
            inputView.inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
        }

        override fun updateActionVisibility(item: EmailFieldItem, visible: Boolean) {
            mailView.visibility = if (visible && item.showMail) View.VISIBLE else View.GONE
        }
    }
}
