/*
 * Binder extensions for refresh layouts and action buttons that route boolean flows through bind
 * into the refreshing state or show/hide.
 */
package bindings

import kotlinx.coroutines.flow.Flow
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

fun Binder2<SwipeRefreshLayout>.bindOnRefresh(block: () -> Unit) {
    // Registered at once rather than through a flow.
    view.setOnRefreshListener(block)
}

fun Binder2<SwipeRefreshLayout>.refreshing(flow: Flow<Boolean>) {
    bind(flow) { view.setRefreshing(it) }
}

fun Binder2<FloatingActionButton>.show(data: Flow<Boolean>) {
    bind(data) {
        if (it) {
            view.show()
        } else {
            view.hide()
        }
    }
}
