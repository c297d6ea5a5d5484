/*
 * A phone-number contact field for a FastAdapter list. It hands the phone icon and phone strings
 * to ContactFieldItem, and its Holder adds a WhatsApp button and a dial button to the end of the
 * input layout. The Holder switches the input to phone type on each bind, and shows each button
 * only when the base class asks for visible actions and that item's flag allows it. The companion
 * builds one event hook for Holder views. Each tap looks up the item bound at that moment and
 * passes its current valueFlow value to call or openWhatsapp. The action button instead adds a new
 * phone, or clears the field and removes it, depending on actionMode.
 */
package co.quateto.fields.properties.item

import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.listeners.CustomEventHook
import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.DecoratedItem
import app.phone.dpToPxInt
import com.google.android.material.textfield.TextInputLayout
import com.belbero.model.properties.Property
import fields.R
import kotlinx.coroutines.flow.Flow
import fields.ActionMode

class PhoneFieldItem(
    property: Property,
    actionMode: ActionMode,
    initial: String? = null,
    enabled: Flow<Boolean>,
    @JvmField val showWhatsapp: Boolean = false,
    @JvmField val showDial: Boolean = true,
) : ContactFieldItem<PhoneFieldItem.Holder> (
    property,
    actionMode,
    initial,
    enabled,
    R.drawable.ic_phone,
    R.string.phone_hint,
    R.string.add_phone,
    R.string.remove_phone,
) {

    override val type: Int = R.id.phone_field_item

    override fun createViewHolder(v: View): Holder {
        return Holder(v)
    }

    companion object {

        fun createPhoneActions(
            call: (String) -> Unit,
            openWhatsapp: (String) -> Unit,
            addNewPhone: (PhoneFieldItem) -> Unit = ::ignoreAddNewPhone,
            removePhone: (PhoneFieldItem) -> Unit = ::ignoreRemovePhone
        ): CustomEventHook<DecoratedItem<*>> {
            return object : CustomEventHook<DecoratedItem<*>>() {
                override fun onBind(viewHolder: RecyclerView.ViewHolder): View? {
                    // The class must match exactly, so a subclass of Holder gets no listeners;
                    // returning null attaches nothing.
                    return if (viewHolder.javaClass == Holder::class.java) {
                        (viewHolder as Holder).itemView
                    } else null
                }

                override fun attachEvent(view: View, viewHolder: RecyclerView.ViewHolder) {
                    viewHolder as Holder

                    // Each button ignores taps that follow the previous accepted one within 300 ms
                    var lastDialClick = 0L
                    viewHolder.dialView.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        // The check is strict: after an accepted tap at 1000 ms, a tap at 1300 ms
                        // is ignored and one at 1301 ms is accepted.
                        if (lastDialClick + 300L < now) {
                            lastDialClick = now
                            // The item is looked up at tap time because the holder may have been
                            // rebound. If nothing is bound, the tap does nothing but still resets
                            // the timer.
                            FastAdapter.getHolderAdapterItem<PhoneFieldItem>(viewHolder)?.run {
                                call(valueFlow.value)
                            }
                        }
                    }

                    var lastWhatsappClick = 0L
                    viewHolder.whatsappView.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastWhatsappClick + 300L < now) {
                            lastWhatsappClick = now
                            FastAdapter.getHolderAdapterItem<PhoneFieldItem>(viewHolder)?.run {
                                openWhatsapp(valueFlow.value)
                            }
                        }
                    }

                    var lastActionClick = 0L
                    viewHolder.actionButton.setOnClickListener {
                        val now = SystemClock.elapsedRealtime()
                        if (lastActionClick + 300L < now) {
                            lastActionClick = now
                            FastAdapter.getHolderAdapterItem<PhoneFieldItem>(viewHolder)?.run {
                                // Only PRIMARY adds a phone. Every other mode empties the text
                                // first and then hands the item to removePhone.
                                if (actionMode == ActionMode.PRIMARY)
                                    addNewPhone(this)
                                else {
                                    clearText()
                                    removePhone(this)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * These defaults make the action button do nothing when the caller passes no add or remove
         * callback.
         */
        private fun ignoreAddNewPhone(it: PhoneFieldItem) { }

        private fun ignoreRemovePhone(it: PhoneFieldItem) { }
    }

    @SuppressLint(value = ["RestrictedApi", "PrivateResource"])
    class Holder(view: View) : ContactFieldItem.ContactHolder<PhoneFieldItem>(view) {

        val dialView = inflateIconButton(R.drawable.ic_call)
        val whatsappView = inflateIconButton(R.drawable.ic_whatsapp)

        init {
            inputView.inputLayout.run {
                // Only the WhatsApp button gets the 40 dp square size with a 4 dp top margin and
                // no end margin; the dial button is added with the layout's default params.
                val size = 40.dpToPxInt()
                val params = ViewGroup.MarginLayoutParams(size, size).apply {
                    topMargin = 4.dpToPxInt()
                    marginEnd = 0.dpToPxInt()
                }

                addEndIconView(whatsappView, LinearLayout.LayoutParams(params))
                inputView.inputLayout.addEndIconView(dialView)
            }
        }

        override fun bind(item: PhoneFieldItem, payloads: List<Any>) {
            super.bind(item, payloads)

            inputView.setInputType(InputType.TYPE_CLASS_PHONE)
            // Clearing the built-in end icon on every bind stops the layout from showing its own
            // end icon next to the two added buttons.
            inputView.inputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE)
        }

        override fun updateActionVisibility(item: PhoneFieldItem, visible: Boolean) {
            // When visible is false both buttons are hidden whatever the flags are. By default
            // dial is shown and WhatsApp is not.
            dialView.visibility = if (visible && item.showDial) View.VISIBLE else View.GONE
            whatsappView.visibility = if (visible && item.showWhatsapp) View.VISIBLE else View.GONE
        }
    }
}
