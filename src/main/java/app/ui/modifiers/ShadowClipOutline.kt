/*
 * Describes a shape whose rectangle extends past the layout bounds by a chosen Dp amount on each
 * side. The amounts are converted to pixels with the current density, and layout direction is not
 * used.
 */
package app.ui.modifiers

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection

internal class ShadowClipOutline(
    private val top: Dp,
    private val left: Dp,
    private val bottom: Dp,
    private val right: Dp,
) : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // With a 100×50 px size and 4 px on every side, the rectangle runs from (-4, -4) to (104,
        // 54). Zero on all sides clips exactly to the bounds.
        return with(density) {
            Outline.Rectangle(
                Rect(
                    Offset(-left.toPx(), -top.toPx()),
                    Offset(size.width + right.toPx(), size.height + bottom.toPx()),
                ),
            )
        }
    }
}
