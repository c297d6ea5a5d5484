package app.animation

import androidx.compose.runtime.Composable
import app.promo.components.PromoIcon
import material.MaterialTheme
import promo.PromoIcons
import androidx.compose.animation.AnimatedVisibilityScope
import units.dp

internal object Animation5Singletons {
    /**
     * Same icon and tint as Animation1Singletons, but 60dp tall. Used by ShowAnimation5.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_1, height = 60.dp, tint = MaterialTheme.colorScheme.primary)
    }
}
