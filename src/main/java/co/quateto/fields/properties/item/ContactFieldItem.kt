/*
 * Backs one list row for editing a contact value: the item keeps its text, error and visibility in
 * state flows, and ContactHolder shows them in an InputFieldView and an action button. In bind,
 * the holder reads actionMode to choose the hint, the button's colour, icon and label, and whether
 * the button shows at all. It then wires the flows through onItemAttached. Leaving the field sends
 * the current text to validationChannel, and subclasses decide how the action reacts through
 * updateActionVisibility.
 */
package co.quateto.fields.properties.item

import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import bindings.BindingHelpers
import forms.bindError
import forms.bindText
import bindings.ViewBinder
import com.google.android.material.button.MaterialButton
import com.belbero.model.properties.Property
import com.belbero.ui.views.input.InputFieldView
import fields.ActionMode
import fields.ContactField
import fields.Listable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import resources.R
import ui.view.resolveColorStateList
import ui.view.setTextColorRes

abstract class ContactFieldItem<Holder : RecyclerView.ViewHolder>(
    override val property: Property,
    protected val actionMode: ActionMode,
    initial: String?,
    val enabled: Flow<Boolean>,
    private val iconRes: Int,
    private val hintRes: Int,
    private val additionalHintRes: Int,
    private val actionRes: Int,
) : DecoratedItem<Holder>(), Listable<String>, ContactField {

    /**
     * A null initial value becomes an empty string, so text and selectedValue never return null.
     */
    override val valueFlow = MutableStateFlow(initial ?: "")
    @JvmField
    val errorFlow = MutableStateFlow<String?>(null)
    override val visibleFlow = MutableStateFlow(false)
    private val actionEnabled: Flow<Boolean> = ActionEnabledFlow(enabled, this)

    override val layoutRes = R.layout.contact_field_item

    override val text get() = valueFlow.value

    override fun selectedValue(): String = valueFlow.value

    override val validationChannel: Channel<String> = Channel()

    fun clearText() {
        valueFlow.value = ""
        // The channel has no buffer, so trySend drops the empty value unless a receiver is already
        // waiting.
        validationChannel.trySend("")
    }

    override fun showError(message: String) {
        errorFlow.value = message
    }

    // Enabled state of the action button: only true while the item has an action.
    private class ActionEnabledFlow(
        private val source: Flow<Boolean>,
        private val item: ContactFieldItem<*>,
    ) : Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            source.collect(ActionEnabledMapper(collector, item))
        }
    }

    private class ActionEnabledMapper(
        private val collector: FlowCollector<Boolean>,
        private val item: ContactFieldItem<*>,
    ) : FlowCollector<Boolean> {
        /**
         * For example, when enabled emits true and actionMode is NONE, this emits false.
         */
        override suspend fun emit(value: Boolean) {
            collector.emit(value && item.actionMode != ActionMode.NONE)
        }
    }

    abstract class ContactHolder<Item : ContactFieldItem<*>>(view: View) :
        CoroutineViewHolder<Item>(view) {
        private val inflater = LayoutInflater.from(view.context)
        val inputView: InputFieldView = view.findViewById<InputFieldView>(R.id.input_field)!!
        val actionButton: MaterialButton = view.findViewById<MaterialButton>(R.id.action_button)!!

        override fun onItemAttached(item: Item) {
            bindView(inputView) { bindInputField(item, this) }
            bindView(actionButton) { bindActionButton(item, this) }
        }

        private fun bindInputField(item: Item, binder: ViewBinder<InputFieldView>) {
            binder.bindText(item.valueFlow, true)
            binder.bindError(item.errorFlow)
            BindingHelpers.bindEnabled(binder, item.enabled)
            // Each new value resets the error to an empty string. The visibility checks treat that
            // the same as no error, because they test isNullOrBlank.
            binder.bind(item.valueFlow) { item.errorFlow.value = "" }
            // For example, value "a" with error "" gives true, and value " " with error null gives
            // false.
            binder.bind(item.valueFlow.combine(item.errorFlow) { value, error -> value.isNotBlank() && error.isNullOrBlank() }) {
                updateActionVisibility(item, it)
            }
            // The enabled flow is not part of the combine above, so this re-checks visibility with
            // the current value and error whenever enabled changes.
            binder.bind(item.enabled) {
                updateActionVisibility(item, item.valueFlow.value.isNotBlank() && item.errorFlow.value.isNullOrBlank())
            }
            binder.bind(item.visibleFlow) { item.bindFocus(binder.view.editText, it) }
        }

        private fun bindActionButton(item: Item, binder: ViewBinder<MaterialButton>) {
            BindingHelpers.bindEnabled(binder, item.actionEnabled)
        }

        override fun bind(item: Item, payloads: List<Any>) {
            val isPrimary = item.actionMode == ActionMode.PRIMARY
            val showActionButton = item.actionMode != ActionMode.NONE

            inputView.setIcon(item.iconRes)
            // Only SECONDARY-style modes, meaning neither PRIMARY nor NONE, use additionalHintRes.
            // PRIMARY and NONE both use hintRes.
            inputView.setInputHint(
                if (!isPrimary && showActionButton) item.additionalHintRes
                else item.hintRes
            )
            // Setting the listener again on each bind replaces the one left by an earlier item on
            // a recycled view.
            inputView.editText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus)
                    // send suspends inside the holder's scope until a receiver takes the value,
                    // because the channel has no buffer.
                    scope.launch { item.validationChannel.send(item.valueFlow.value) }
            }

            actionButton.visibility = if (showActionButton) View.VISIBLE else View.GONE

            // This reads back the visibility set just above, so styling runs only when actionMode
            // is not NONE.
            if (actionButton.isVisible) {
                val buttonColor =
                    if (isPrimary) R.color.primary else R.color.secondary
                actionButton.setTextColorRes(buttonColor)
                actionButton.iconTint =
                    resolveColorStateList(buttonColor, actionButton.context)
                actionButton.setIconResource(
                    if (isPrimary) R.drawable.ic_primary else R.drawable.ic_secondary
                )
                actionButton.setText(
                    if (isPrimary) item.actionRes else R.string.action_label
                )
            }

            // The flows are wired only after the static views are set up.
            onItemAttached(item)
        }

        /**
         * The view is inflated with no parent and starts hidden. The cast requires the layout's
         * root to be an AppCompatImageButton.
         */
        protected fun inflateIconButton(@DrawableRes iconRes: Int): View = inflater.inflate(R.layout.icon_button, null, false).apply {
            (this as AppCompatImageButton).setImageResource(iconRes)
            this.isVisible = false
        }

        /**
         * Receives whether the value is non-blank and has no error.
         */
        protected abstract fun updateActionVisibility(item: Item, visible: Boolean)
    }
}
