/*
 * Three Modifier extensions call Compose's shadow at 1.5, 3 and 6 dp with opaque black ambient
 * color. The spot alpha rises 0xA0, 0xBB, 0xFF as elevation doubles.
 */
package ui.theme

import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only this one defaults to RectangleShape. Because elevation is above zero, shadow's default clip
 * also clips content to the shape.
 */
fun Modifier.subtleShadow(shape: Shape = RectangleShape) =
    shadow(
        elevation = 1.5f.dp,
        shape = shape,
        ambientColor = Color(0xFF000000),
        spotColor = Color(0xA0000000),
    )

fun Modifier.mediumShadow(shape: Shape) =
    shadow(
        elevation = 3f.dp,
        shape = shape,
        ambientColor = Color(0xFF000000),
        spotColor = Color(0xBB000000),
    )

fun Modifier.strongShadow(shape: Shape) =
    shadow(
        elevation = 6f.dp,
        shape = shape,
        ambientColor = Color(0xFF000000),
        spotColor = Color(0xFF000000),
    )
