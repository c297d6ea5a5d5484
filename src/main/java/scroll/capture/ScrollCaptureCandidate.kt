/*
 * Holds one scrollable semantics node found for scroll capture, together with its nesting depth,
 * its viewport bounds in window coordinates and its layout coordinates. The registrar sorts these
 * by depth and then by viewport to choose one, and the getters return the constructor values
 * unchanged.
 */
package scroll.capture

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.unit.IntRect

internal class ScrollCaptureCandidate(
    private val node: SemanticsNode,
    private val depth: Int,
    private val viewportBoundsInWindow: IntRect,
    private val coordinates: LayoutCoordinates
) {
    fun getCoordinates(): LayoutCoordinates {
        return coordinates
    }

    fun getDepth(): Int {
        return depth
    }

    fun getNode(): SemanticsNode {
        return node
    }

    fun getViewportBounds(): IntRect {
        return viewportBoundsInWindow
    }

    override fun toString() = "ScrollCaptureCandidate(node=$node, depth=$depth, viewportBoundsInWindow=$viewportBoundsInWindow, coordinates=$coordinates)"
}
