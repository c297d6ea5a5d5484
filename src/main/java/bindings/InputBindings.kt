package bindings

import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The field shows the flow's text and every edit is written back to the flow. With selectAll,
 * focusing the field selects its whole text, so typing replaces a prefilled value.
 */
@JvmName("bindTwoWayEditText")
fun <V : EditText> Binder2<V>.bindTwoWay(flow: MutableStateFlow<String>, selectAll: Boolean = false) {
    val editText = view
    editText.setSelectAllOnFocus(selectAll)
    bind(flow) {
        if (textDiffers(it, editText.text)) {
            editText.setText(it)
            if (!selectAll) editText.setSelection(editText.length())
        }
    }
    editText.doAfterTextChanged { flow.value = it?.toString().orEmpty() }
}

fun Binder2<InputFieldView>.bindTwoWay(flow: MutableStateFlow<String>, selectAll: Boolean = false) {
    ViewBinderOf(view.editText, this).bindTwoWay(flow, selectAll)
}

/** A binder for a child view that binds through the parent's binder. */
private class ViewBinderOf<V : View>(
    override val view: V,
    private val parent: Binder2<*>,
) : Binder2<V> {
    override fun <T> bind(data: Flow<T>, block: suspend (T) -> Unit) =
        parent.bind(data, block)
}
