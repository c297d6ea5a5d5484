package ui.theme

import F0.o_2
import I0.V1_2
import I0.g2_2
import I0.v0_2
import androidx.compose.ui.Modifier
import units.i_2

/**
 * Elevation doubles per level: 1.5, 3 and 6. Spot alpha rises from 0xA0 to 0xBB to 0xFF, about
 * 63%, 73% and 100%. Only this level has a default shape.
 */
fun Modifier.subtleShadow(shape: g2_2 = V1_2.a()) =
    o_2.b(
        this,
        elevation = i_2.u(1.5f),
        shape = shape,
        ambientColor = v0_2.d(0xFF000000),
        spotColor = v0_2.d(0xA0000000),
    )

fun Modifier.mediumShadow(shape: g2_2) =
    o_2.b(
        this,
        elevation = i_2.u(3f),
        shape = shape,
        ambientColor = v0_2.d(0xFF000000),
        spotColor = v0_2.d(0xBB000000),
    )

fun Modifier.strongShadow(shape: g2_2) =
    o_2.b(
        this,
        elevation = i_2.u(6f),
        shape = shape,
        ambientColor = v0_2.d(0xFF000000),
        spotColor = v0_2.d(0xFF000000),
    )
