package app.images

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.ui.chips.VectorIcon

/**
 * A drawable icon tinted with [tint] on a rounded square of [background] (a file's category icon
 * in its category's colour); [modifier] sizes the square.
 */
@Composable
fun ColoredIcon(
    @DrawableRes iconRes: Int,
    tint: Color,
    background: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.background(background, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center,
    ) {
        VectorIcon(iconRes, modifier = Modifier.fillMaxSize(), tint = tint)
    }
}
