/*
 * Defines three spring specs with identical damping and stiffness, typed for Float, Dp and
 * IntSize. Animations of those types therefore settle with the same motion.
 */
package app.animation

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

internal object AnimationSpecs {
    /**
     * Keep the three stiffness values equal when tuning. Suppress only silences the lint rule on
     * the literal.
     */
    @Suppress("MagicNumber")
    val floatSpec = spring<Float>(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = 100f
    )

    @Suppress("MagicNumber")
    val dpSpec = spring<Dp>(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = 100f
    )

    @Suppress("MagicNumber")
    val sizeSpec = spring<IntSize>(
        dampingRatio = Spring.DampingRatioLowBouncy,
        stiffness = 100f
    )
}
