package ui.animation

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.animation.core.AnimationSpec

/**
 * Спецификация масштабирования.
 */
data class ScaleSpec internal constructor(

    /**
     * Финальное значение масштабирования для анимации.
     */
    val scale: Float,

    /**
     * Точка масштабирования [scale].
     */
    val transformOrigin: TransformOrigin,

    /**
     * Спецификация анимации, используемая для масштабирования.
     */
    val animationSpec: AnimationSpec<Float>,
) {
    /**
     * Replaces the generated data class text, and the label reads Scale rather than ScaleSpec.
     */
    override fun toString(): String =
        "Scale(scale=$scale, transformOrigin=$transformOrigin, animationSpec=$animationSpec)"
}
