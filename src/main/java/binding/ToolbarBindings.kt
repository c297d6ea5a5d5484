package binding

import android.view.View
import androidx.appcompat.widget.Toolbar
import bindings.ViewBinder
import bindings.bindVisibility
import kotlinx.coroutines.flow.Flow

/** Each value the flow emits becomes the toolbar's title. */
fun <V : Toolbar> ViewBinder<V>.bindTitle(flow: Flow<CharSequence?>) {
    bind(flow) { view.title = it }
}

/** [block] runs when the toolbar's navigation (back) button is clicked. */
fun <V : Toolbar> ViewBinder<V>.bindNavigationClick(block: (View) -> Unit) {
    view.setNavigationOnClickListener(block)
}

/** The view is shown while the flow's last value is true and gone otherwise. */
fun <V : View> ViewBinder<V>.bindVisible(flow: Flow<Boolean>) = bindVisibility(flow)
