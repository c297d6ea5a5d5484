package bindings

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.flow.Flow

/**
 * Each emitted text replaces the view's text, unless it shows the same characters already.
 */
fun <V : TextView> Binder2<V>.bindText(data: Flow<CharSequence?>) {
    bind(data) { view.setTextIfChanged(it) }
}

fun <V : View> Binder2<V>.bindEnabled(data: Flow<Boolean>) {
    bind(data) { view.isEnabled = it }
}

/**
 * True shows the view, false removes it from the layout (GONE).
 */
fun <V : View> Binder2<V>.bindVisibility(data: Flow<Boolean>) {
    bind(data) { view.visibility = if (it) View.VISIBLE else View.GONE }
}

/**
 * The view is shown while predicate holds for the latest value.
 */
fun <V : View, T> Binder2<V>.bindVisibility(data: Flow<T>, predicate: (T) -> Boolean) {
    bind(data) { view.visibility = if (predicate(it)) View.VISIBLE else View.GONE }
}

/**
 * The same bindings for callers that pass the binder as an argument.
 */
object BindingHelpers {
    fun <V : View> bindEnabled(binder: Binder2<V>, data: Flow<Boolean>) = binder.bindEnabled(data)

    fun <V : View> bindVisibility(binder: Binder2<V>, data: Flow<Boolean>) = binder.bindVisibility(data)
}
