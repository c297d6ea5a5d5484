package app.ui.widgets

import app.coroutines.flow.Flow2
import bindings.ViewBinder
import com.belbero.ui.views.spinner.ReselectableSpinner

/**
 * Binds the spinner's selected position to [data], setting it silently.
 */
fun ViewBinder<ReselectableSpinner>.selectedPosition(data: Flow2<Int>) {
    // Every emission of data is applied, so the spinner follows the latest position.
    bind(data) { view.setSelectionSilently(it) }
}
