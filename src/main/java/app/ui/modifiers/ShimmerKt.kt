/*
 * Draws a moving grey gradient behind content, typically used as a loading placeholder. Its
 * measured size is recorded after layout, and that size sets both the sweep range and the gradient
 * band, so the first frame uses a zero size. An infinite transition moves the band's start
 * position repeatedly across the element, and the alpha is applied to all three colours.
 */
package app.ui.modifiers

import androidx.compose.ui.graphics.Shape
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntSize

fun Modifier.shimmerEffect(enabled: Boolean, shape: Shape) = composed {
    // When disabled, no background or size tracking is added.
    if (!enabled) return@composed this

    var size by remember { mutableStateOf(IntSize.Zero) }
    val transition = rememberInfiniteTransition(label = "")
    // For a width of 100 px, the start sweeps from -200 to 200 px over 1500 ms and then begins
    // again. The sweep range changes whenever a new size is recorded.
    val startOffsetX = transition.animateFloat(
        initialValue = -2 * size.width.toFloat(),
        targetValue = 2 * size.width.toFloat(),
        animationSpec = infiniteRepeatable(
            tween(durationMillis = 1500),
        ),
        label = "",
    )
    // Enabled is always true on this path, so the target is 0.9.
    val alpha = animateFloatAsState(
        targetValue = if (enabled) 0.9f else 0f,
        animationSpec = tween(durationMillis = 1000),
        label = "shimmerAlpha",
    )

    val alpha1 = alpha.value
    val colors = listOf(
        Color(0xFFB8B5B5).copy(alpha = alpha1),
        Color(0xFF8F8B8B).copy(alpha = alpha1),
        Color(0xFFB8B5B5).copy(alpha = alpha1),
    )
    // The end point is one width to the right and at full height, so the band runs diagonally and
    // keeps a fixed width as it moves.
    background(
        brush = Brush.linearGradient(
            colors,
            start = Offset(startOffsetX.value, 0f),
            end = Offset(startOffsetX.value + size.width.toFloat(), size.height.toFloat()),
        ),
        shape = shape,
    )
        .onGloballyPositioned { size = it.size }
}
