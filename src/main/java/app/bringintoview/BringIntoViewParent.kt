package app.bringintoview

import androidx.compose.ui.geometry.Rect as h_2
import androidx.compose.ui.layout.LayoutCoordinates as s_2
import androidx.compose.ui.node.DelegatableNode as k_2

/**
 * Bounds are requested lazily through a provider that may return null.
 */
interface BringIntoViewParent : k_2 {
    /**
     * Receives the child's coordinator and a provider the parent evaluates on demand.
     */
    suspend fun bringChildIntoView(
        childCoordinates: s_2,
        boundsProvider: () -> h_2?
    )
}
