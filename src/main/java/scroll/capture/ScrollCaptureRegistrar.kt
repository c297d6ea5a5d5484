/*
 * On each capture request, gathers every scrollable candidate under the semantics root and hands
 * the platform at most one ScrollCaptureTarget. The target's callback is a DatePickerDialogKt
 * wrapped by ScrollCaptureCallbackAdapter. That callback receives this registrar as its
 * ScrollableCallback, whose enable and disable set the flag that getScrollable reads.
 */
package scroll.capture

import Di.O_2
import I0.U1_2
import Vg.i_2
import Y0.t_2
import android.graphics.Point
import android.view.ScrollCaptureTarget
import android.view.View
import h1.y_2
import java.util.function.Consumer
import o0.I0_2
import o0.c2_2
import units.p_2
import units.s_2

/**
 * Exposes the deepest vertically scrollable semantics node to the Android Scroll Capture framework.
 */
class ScrollCaptureRegistrar: DatePickerDialogKt.ScrollableCallback {

    // Set to true by [enable] and to false by [disable]
    private val scrollable: I0_2<Boolean> = c2_2.i(false, null, 2, null)

    private fun setScrollable(enabled: Boolean) {
        scrollable.setValue(enabled)
    }

    /**
     * Part of the ScrollableCallback contract; this registrar is passed as scrollableCallback to
     * each DatePickerDialogKt it builds.
     */
    override fun enable() {
        setScrollable(true)
    }

    override fun disable() {
        setScrollable(false)
    }

    fun getScrollable(): Boolean = scrollable.getValue_2()


    fun registerScrollCaptureTargets(
        view: View,
        semanticsOwner: y_2,
        coroutineContext: i_2,
        targets: Consumer<ScrollCaptureTarget>
    ) {
        // Growable list of the same container type as the stack in collectCandidates, filled
        // through CandidateAdder.
        val candidates = q0.c_2<ScrollCaptureCandidate>(arrayOfNulls(16), 0)
        val root = semanticsOwner.d()
        collectCandidates(root, 0, CandidateAdder(candidates))
        // Deepest candidate last; equal depths are ordered by the top of their viewport
        candidates.G(compareBy(DepthSelector, ViewportTopSelector))

        // Takes the last element after sorting; for depths 1, 2 and 2 with i() values 50, 40 and
        // 300, that is the depth-2 candidate with 300. An empty list returns before any target is
        // made.
        val candidate = if (candidates.t() != 0) {
            candidates.a[candidates.t() - 1]
        } else {
            null
        } ?: return

        val semanticsNode = candidate.getNode()

        // The local visible rect comes from the candidate's layout coordinates, while the position
        // in window is the point n() gives for the viewport bounds.
        val target = ProcessingOptions.createScrollCaptureTarget(
            view = view,
            localVisibleRect = U1_2.b(s_2.b(t_2.b(candidate.getCoordinates()))),
            positionInWindow = candidate.getViewportBounds().n().let { Point(p_2.k(it), p_2.l(it)) },
            scrollCaptureCallback = ScrollCaptureCallbackAdapter.adapt(
                DatePickerDialogKt(
                    node = semanticsNode,
                    viewportBoundsInWindow = candidate.getViewportBounds(),
                    scope = O_2.a(coroutineContext),
                    scrollableCallback = this,
                    view = view
                )
            )
        )

        // The scroll bounds are the candidate's viewport bounds converted by U1_2.b, and the
        // target is passed to the consumer at most once per call.
        target.setScrollBounds(U1_2.b(candidate.getViewportBounds()))
        targets.accept(target)
    }

    /**
     * Depth is the primary sort key; ViewportTopSelector's i() value only orders candidates of
     * equal depth.
     */
    private object DepthSelector : (ScrollCaptureCandidate) -> Comparable<*> {
        override fun invoke(candidate: ScrollCaptureCandidate) = candidate.getDepth()
    }

    private object ViewportTopSelector : (ScrollCaptureCandidate) -> Comparable<*> {
        override fun invoke(candidate: ScrollCaptureCandidate) = candidate.getViewportBounds().i()
    }

    /**
     * Adapts the candidate callback of collectCandidates so that each reported candidate is
     * appended to the list.
     */
    private class CandidateAdder(private val candidates: q0.c_2<ScrollCaptureCandidate>) : (ScrollCaptureCandidate) -> Unit {

        fun addCandidate(candidate: ScrollCaptureCandidate) {
            candidates.f(candidate)
        }

        override fun invoke(candidate: ScrollCaptureCandidate) {
            addCandidate(candidate)
        }
    }
}
