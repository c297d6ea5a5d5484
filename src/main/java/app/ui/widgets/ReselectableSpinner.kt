package app.ui.widgets

import bindings.ViewBinder
import com.belbero.ui.views.spinner.ReselectableSpinner
import kotlinx.coroutines.flow.Flow

/**
 * Binds the spinner's selected position to [data], setting it silently.
 */
fun ViewBinder<ReselectableSpinner>.bindSelectedPosition(data: Flow<Int>) {
    // Every emission of data is applied, so the spinner follows the latest position.
    bind(data) { view.setSelectionSilently(it) }
}
