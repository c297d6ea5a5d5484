package bindings

import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.flow.Flow

/**
 * Shows [data]'s count as the badge of the menu item [itemId]; a count of 0 or less removes the
 * badge.
 */
fun Binder2<BottomNavigationView>.bindBadge(data: Flow<Int>, itemId: Int) {
    bind(data) { count ->
        if (count > 0) {
            view.getOrCreateBadge(itemId).number = count
        } else {
            view.removeBadge(itemId)
        }
    }
}
