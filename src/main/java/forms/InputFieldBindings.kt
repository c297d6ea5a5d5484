package forms

import androidx.core.widget.doAfterTextChanged
import bindings.Binder2
import bindings.textDiffers
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Each emitted message shows as the field's error; null clears it.
 */
fun Binder2<InputFieldView>.bindError(flow: Flow<String?>) {
    bind(flow) { view.setError(it) }
}

/**
 * The field shows the flow's text and every edit is written back to the flow, trimmed at both
 * ends when trimText is set (the field itself keeps what was typed).
 */
fun Binder2<InputFieldView>.bindText(flow: MutableStateFlow<String>, trimText: Boolean = false) {
    val editText = view.editText
    bind(flow) {
        val shown = editText.text?.toString().orEmpty()
        if (textDiffers(it, if (trimText) shown.trim() else shown)) {
            editText.setText(it)
            editText.setSelection(editText.length())
        }
    }
    editText.doAfterTextChanged {
        val text = it?.toString().orEmpty()
        flow.value = if (trimText) text.trim() else text
    }
}
