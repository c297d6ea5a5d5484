/*
 * A reverse-layout vertical LinearLayoutManager that lays out extra space of one fifth of the
 * screen height beyond the visible area. It can jump close to a position before smoothly scrolling
 * to it. The scroll is run by a DeferredSmoothScroller, which is given the caller's
 * CompletableDeferred and the offset.
 */
package co.quateto.messenger.view

import kotlinx.coroutines.CompletableDeferred
import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import scroll.DeferredSmoothScroller

internal class ScrollLinearLayoutManager(context: Context) : LinearLayoutManager(context, VERTICAL, true) {

    /**
     * For example, a 2000 px tall display gives 400 px of extra layout space.
     */
    private val prefetchSpaceForError = context.resources.displayMetrics.heightPixels / 5

    override fun calculateExtraLayoutSpace(state: RecyclerView.State, extraLayoutSpace: IntArray) {
        super.calculateExtraLayoutSpace(state, extraLayoutSpace)
        // The second slot is filled only outside pre-layout, and only when the base computation
        // left it at zero, so any non-zero value from the base class is kept.
        if (!state.isPreLayout && extraLayoutSpace[1] == 0) {
            extraLayoutSpace[1] = prefetchSpaceForError
        }
    }

    fun smoothScrollTo(
        context: Context,
        targetPosition: Int,
        targetPositionOffset: Int,
        requestData: Boolean,
        deferred: CompletableDeferred<Unit>
    ) {
        // When requestData is set, this jumps straight to the target first, so the smooth scroll
        // that follows starts from there rather than crossing every row in between.
        if (requestData) {
            scrollToPositionWithOffset(targetPosition, paddingTop)
        }

        val smoothScroller: RecyclerView.SmoothScroller = DeferredSmoothScroller(context, targetPositionOffset, deferred)
        smoothScroller.targetPosition = targetPosition
        startSmoothScroll(smoothScroller)
    }
}
