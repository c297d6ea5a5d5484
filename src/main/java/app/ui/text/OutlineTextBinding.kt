/*
 * Connects a string flow to the outline text view's text through the binder.
 */
package app.ui.text

import bindings.Binder2
import com.belbero.ui.views.text.OutlineTextView
import kotlinx.coroutines.flow.Flow

fun Binder2<OutlineTextView>.bindText(
    flow: Flow<String>,
) {
    bind(flow) { view.text = it }
}
