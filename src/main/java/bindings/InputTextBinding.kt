package bindings

import com.belbero.ui.views.input.InputFieldView
import kotlinx.coroutines.flow.Flow

/**
 * The field shows each text the flow emits (read-only fields whose value comes from a picker, e.g.
 * the snooze screen's date and time).
 */
fun Binder2<InputFieldView>.bindInputText(flow: Flow<String>) {
    bind(flow) { view.editText.setText(it) }
}
