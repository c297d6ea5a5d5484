package scroll

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller
import kotlinx.coroutines.CompletableDeferred

/**
 * Smooth scroller that brings its target to the start of the list, moved by offset pixels, and
 * completes deferred once the scroll stops (reached, or interrupted).
 */
class DeferredSmoothScroller(
    context: Context,
    private val offset: Int,
    private val deferred: CompletableDeferred<Unit>,
) : LinearSmoothScroller(context) {

    override fun getVerticalSnapPreference(): Int = SNAP_TO_START

    override fun calculateDtToFit(viewStart: Int, viewEnd: Int, boxStart: Int, boxEnd: Int, snapPreference: Int): Int =
        boxStart - viewStart + offset

    override fun onStop() {
        super.onStop()
        deferred.complete(Unit)
    }
}
