package app.ui.text

import bindings.Binder
import com.belbero.ui.views.text.OutlineTextView
import kotlinx.coroutines.flow.Flow

/**
 * Each value the flow emits replaces the view's current text.
 */
fun Binder<OutlineTextView>.bindText(
    flow: Flow<String>,
) {
    bind(flow) { view.text = it }
}
