package app.bringintoview

import H0.h_2
import Y0.s_2
import ui.nodes.k_2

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
