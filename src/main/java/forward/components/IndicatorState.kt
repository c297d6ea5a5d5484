/*
 * Bundles list state, emptiness and query into one value that can be compared.
 */
package forward.components

import ui.list.ListState

internal data class IndicatorState(
    val state: ListState,
    val isEmpty: Boolean,
    val query: String,
)
