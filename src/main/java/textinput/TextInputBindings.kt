package textinput

import androidx.core.widget.doAfterTextChanged
import bindings.ViewBinder
import com.belbero.ui.views.input.InputFieldView

/**
 * Calls [block] with the field's text after every edit.
 */
fun ViewBinder<InputFieldView>.bindChange(block: (String) -> Unit) {
    view.editText.doAfterTextChanged { block(it?.toString().orEmpty()) }
}
