package scroll.capture

import androidx.compose.ui.layout.LayoutCoordinates as s_2
import androidx.compose.ui.semantics.SemanticsNode as v_2
import androidx.compose.ui.unit.IntRect as r_2

/**
 * One scrollable node found by collectCandidates. Depth is 1 for an outermost scrollable and grows
 * by one per enclosing scrollable.
 */
internal class ScrollCaptureCandidate(
    private val node: v_2,
    private val depth: Int,
    private val viewportBoundsInWindow: r_2,
    private val coordinates: s_2
) {
    fun getCoordinates(): s_2 {
        return coordinates
    }

    fun getDepth(): Int {
        return depth
    }

    fun getNode(): v_2 {
        return node
    }

    fun getViewportBounds(): r_2 {
        return viewportBoundsInWindow
    }

    override fun toString() = "ScrollCaptureCandidate(node=$node, depth=$depth, viewportBoundsInWindow=$viewportBoundsInWindow, coordinates=$coordinates)"
}
