package app.ui.chips

import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

/**
 * Fills the size its parent allows and pins the snackbar to the bottom start. The parent must
 * bound both axes, because the maximum size becomes this node's own size.
 */
@Composable
fun StandaloneSnackbarHost(
    snackbarState: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    SnackbarHost(
        hostState = snackbarState,
        modifier = modifier.layout { measurable, constraints ->
            measureSnackbar(measurable, constraints)
        },
        snackbar = { data -> Snackbar(data) }
    )
}

private fun MeasureScope.measureSnackbar(
    measurable: Measurable,
    constraints: Constraints
): MeasureResult {
    // Zero out our parent's minimum dimensions
    val loosenedConstraints = constraints.copy(minWidth = 0, minHeight = 0)

    // Measure using our modifier chain, now loosely constrained
    val placeable = measurable.measure(loosenedConstraints)

    // Take the full maximum size without stretching the snackbar itself
    return layout(loosenedConstraints.maxWidth, loosenedConstraints.maxHeight) {
        // With maxHeight 800 and a 48 px snackbar, y = 752.
        placeSnackbar(placeable, loosenedConstraints.maxHeight)
    }
}

private fun Placeable.PlacementScope.placeSnackbar(
    placeable: Placeable,
    maxHeight: Int
) {
    // Place at the bottom start of our parent's given size
    placeable.placeRelative(0, maxHeight - placeable.height)
}
