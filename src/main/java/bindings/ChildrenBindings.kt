package bindings

import android.view.ViewGroup
import androidx.core.view.children
import kotlinx.coroutines.flow.Flow

/**
 * Each value enables or disables every direct child of the group (chips of a chip group), not the
 * group itself.
 */
fun <V : ViewGroup> Binder2<V>.bindChildrenEnabled(data: Flow<Boolean>) {
    bind(data) { enabled -> view.children.forEach { it.isEnabled = enabled } }
}
