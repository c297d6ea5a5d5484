package co.quateto.fields.properties.item

import android.view.View
import androidx.annotation.DrawableRes
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import bindings.bindEnabled
import co.quateto.fields.properties.R
import com.belbero.model.properties.Property
import com.belbero.ui.views.input.InputFieldView
import form.Listable
import forms.bindError
import forms.bindText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop

/**
 * A text field for a property's value (a custom string or number property): the text typed is held
 * in [valueState] and every change is offered on [eventFlow].
 */
class SimpleFieldItem(
    override val property: Property,
    initialValue: String?,
    val enabled: Flow<Boolean>,
    @DrawableRes val iconRes: Int = 0,
) : DecoratedItem<SimpleFieldItem.Holder>(), Listable<String> {

    val valueState = MutableStateFlow(initialValue.orEmpty())

    val error = MutableStateFlow<String?>(null)

    /** Changes nobody waits for are dropped, so typing never blocks. */
    override val eventFlow: Channel<String> = Channel(Channel.CONFLATED)

    override val layoutRes: Int = R.layout.item_simple_field
    override val type: Int = R.id.simple_field_item

    override fun showError(message: String) {
        error.value = message
    }

    override fun selectedValue(): String = valueState.value

    override fun createViewHolder(v: View) = Holder(v)

    class Holder(view: View) : CoroutineViewHolder<SimpleFieldItem>(view) {

        private val input = view.findViewById<InputFieldView>(R.id.simple_field_input)!!

        override fun bindFlows(item: SimpleFieldItem) {
            bind(input) {
                bindText(item.valueState)
                bindError(item.error)
                bindEnabled(item.enabled)
            }
            // The first value is the one already held, not an edit.
            item.valueState.drop(1).collectSafely("value") { item.eventFlow.trySend(it) }
        }

        override fun bindPayloadable(item: SimpleFieldItem, payloads: List<Any>) {
            input.setInputHint(item.property.name)
            if (item.iconRes != 0) input.setIcon(item.iconRes)
        }
    }
}
