package bindings

import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.flow.Flow

/**
 * Each emitted text becomes the toolbar's subtitle.
 */
fun <V : Toolbar> Binder2<V>.bindSubtitle(data: Flow<CharSequence?>) {
    bind(data) { view.subtitle = it }
}
