/*
 * Brings a lazy list to position, animating far jumps partway and then snapping.
 */
package td

import androidx.compose.foundation.lazy.LazyListState
import kotlin.math.abs

suspend fun LazyListState.smartScrollToItem(
    position: Int,
    animScrollCount: Int = 10
) {
    val current = firstVisibleItemIndex
    val distance = abs(current - position)
    // From 3 to 40 with count 10: animate to 30, then snap to 40; within 10 items it only snaps.
    if (distance > animScrollCount) {
        val target = if (current > position) {
            position + animScrollCount
        } else if (current < position) {
            position - animScrollCount
        } else {
            return
        }
        animateScrollToItem(target)
    }
    scrollToItem(position)
}
