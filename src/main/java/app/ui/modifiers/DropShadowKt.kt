package app.ui.modifiers

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset

/** A blurred shadow of [shapeInShadow] in [color], moved by [offset], drawn behind the content. */
fun Modifier.dropShadow(
    shapeInShadow: Shape,
    color: Color,
    blurRadius: Dp,
    offset: DpOffset = DpOffset.Zero,
): Modifier = dropShadow(shapeInShadow, Shadow(radius = blurRadius, color = color, offset = offset))
