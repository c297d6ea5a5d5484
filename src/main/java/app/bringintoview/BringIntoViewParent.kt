/*
 * Contract for the node that bringIntoView looks for; it gets the child's coordinates and a lazy
 * bounds provider that may yield null.
 */
package app.bringintoview

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.node.DelegatableNode

interface BringIntoViewParent : DelegatableNode {
    suspend fun bringChildIntoView(
        childCoordinates: LayoutCoordinates,
        boundsProvider: () -> Rect?
    )
}
