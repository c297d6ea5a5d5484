/*
 * Clips to a rectangle grown outward by the given amounts per side, leaving room for a shadow
 * beyond the bounds.
 */
package app.ui.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun Modifier.clipShadow(
    clipLeft: Dp = 0.dp,
    clipTop: Dp = 0.dp,
    clipRight: Dp = 0.dp,
    clipBottom: Dp = 0.dp,
) = clip(
    ShadowClipOutline(
        left = clipLeft,
        top = clipTop,
        right = clipRight,
        bottom = clipBottom,
    ),
)
