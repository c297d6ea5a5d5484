/*
 * Draws a shaped border whose color blends vertically between two fixed colors. A zero width
 * returns the modifier unchanged, so no border is added.
 */
package app.ui.gradient

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Рамка с вертикальным градиентом; при нулевой [width] модификатор не меняется.
 */
fun Modifier.borderGradient(
    width: Dp,
    shape: Shape
): Modifier {
    if (width == 0.dp) return this
    // With x fixed at 0 and y infinite, the gradient ends at the bottom of the drawn area, so the
    // blend runs top to bottom across the full height.
    return border(
        width = width,
        brush = Brush.linearGradient(
            colors = listOf(
                Color(0xFF515ADA),
                Color(0xFF7E84E3)
            ),
            start = Offset.Zero,
            end = Offset.Infinite.copy(x = 0f)
        ),
        shape = shape
    )
}
