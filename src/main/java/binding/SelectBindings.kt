package binding

import android.view.View
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import bindings.ViewBinder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map

/** The view is shown while [predicate] holds for the flow's last value and gone otherwise. */
fun <V : View, T> ViewBinder<V>.visibleBy(flow: Flow<T>, predicate: (T) -> Boolean) =
    bindVisible(flow.map(predicate))

/** The view is enabled while the flow's last value is true. */
fun <V : View> ViewBinder<V>.enableBy(flow: Flow<Boolean>) {
    bind(flow) { view.isEnabled = it }
}

/** A picker's confirm button: shown only while the selection can be confirmed. */
fun <V : View> ViewBinder<V>.dismissBySelection(flow: Flow<Boolean>) = bindVisible(flow)

/**
 * The search field writes every edit to [query] (trimmed at both ends when [trimText] is set) and
 * shows what [query] is set to from elsewhere.
 */
fun ViewBinder<EditText>.bindListControllerSearchField(query: MutableStateFlow<String>, trimText: Boolean) {
    bind(query) {
        val shown = view.text?.toString().orEmpty()
        if (it != (if (trimText) shown.trim() else shown)) {
            view.setText(it)
            view.setSelection(view.length())
        }
    }
    view.doAfterTextChanged {
        val text = it?.toString().orEmpty()
        query.value = if (trimText) text.trim() else text
    }
}
