package co.quateto.fields.properties.item

import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import app.listcontroller.CoroutineViewHolder
import app.listcontroller.DecoratedItem
import bindings.bindEnabled
import co.quateto.fields.properties.R
import com.belbero.model.properties.DataType
import com.belbero.model.properties.Property
import com.belbero.ui.views.input.InputFieldView
import fields.Listable
import forms.bindError
import forms.bindText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A one-line text field that edits one property. The typed text is committed when the field
 * loses focus or its keyboard action is pressed: a changed text that passes [inputValidator]
 * goes to [valueFlow]; one that fails it shows the [hint] as the error. [value] says whether the
 * field can be edited.
 */
class SimpleFieldItem(
    override val property: Property,
    initialValue: String?,
    val value: Flow<Boolean>,
    private val layoutId: Int = R.layout.item_simple_field,
    private val inputValidator: ((String) -> Boolean)? = null,
    private val hint: Int = 0,
) : DecoratedItem<SimpleFieldItem.Holder>(), Listable<String> {

    val text = MutableStateFlow(initialValue.orEmpty())

    val error = MutableStateFlow<String?>(null)

    /** The last committed text, so an unchanged field commits nothing. */
    private var committed = initialValue.orEmpty()

    override val valueFlow = MutableSharedFlow<String>(extraBufferCapacity = 1)

    override val layoutRes: Int = layoutId

    // One view type per layout, so a recycled row always has this item's layout.
    override val type: Int = layoutId

    override fun createViewHolder(v: View): Holder = Holder(v)

    override fun showError(message: String) {
        error.value = message
    }

    override fun selectedValue(): String = text.value

    fun commit(hintText: String?) {
        val value = text.value.trim()
        if (value == committed) return
        if (inputValidator != null && !inputValidator.invoke(value)) {
            error.value = hintText ?: ""
            return
        }
        error.value = null
        committed = value
        valueFlow.tryEmit(value)
    }

    class Holder(view: View) : CoroutineViewHolder<SimpleFieldItem>(view) {
        private val inputView: InputFieldView = view.findViewById<InputFieldView>(R.id.input_field)!!

        /** The layout's own input type, restored for fields that are not numbers. */
        private val defaultInputType: Int = inputView.editText.inputType

        override fun bindFlows(item: SimpleFieldItem) {
            bindView(inputView) {
                bindText(item.text)
                bindError(item.error)
                bindEnabled(item.value)
            }
        }

        override fun bind(item: SimpleFieldItem, payloads: List<Any>) {
            val hintText = if (item.hint != 0) inputView.context.getString(item.hint) else null
            inputView.setInputHint(item.property.name)
            hintText?.let(inputView::setHelperText)
            if (item.property.dataType == DataType.NUMBER) {
                inputView.setInputType(InputType.TYPE_CLASS_NUMBER)
            } else {
                inputView.setInputType(defaultInputType)
            }
            inputView.editText.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) item.commit(hintText)
            }
            inputView.editText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) item.commit(hintText)
                false
            }
        }
    }
}
