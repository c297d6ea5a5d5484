/*
 * Draws the content, then darkens its bottom strip with a rectangle that fades from transparent at
 * the strip's top to partly opaque black at the bottom edge.
 */
package app.ui.gradient

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.bottomGradient(
    height: Dp = 80.dp
) = drawWithContent {
    drawBottomGradient(height)
}

private fun ContentDrawScope.drawBottomGradient(
    height: Dp
) {
    // Content is drawn first so the gradient lies on top of it.
    drawContent()
    // The strip's top is size.height minus height in pixels. For example, a 300 px tall view with
    // the default 80 dp at density 2 has its strip start at 140.
    drawRect(
        brush = Brush.linearGradient(
            colors = listOf(
                Color(0),
                Color(0xA6000000)
            ),
            start = Offset(0f, size.height - height.toPx()),
            end = Offset(0f, size.height)
        ),
        topLeft = Offset(0f, size.height - height.toPx()),
        size = Size(size.width, height.toPx())
    )
}
