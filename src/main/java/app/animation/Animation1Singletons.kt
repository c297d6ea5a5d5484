/*
 * Supplies one composable content lambda for AnimatedVisibility. Because it is an object property,
 * the lambda is built once and then reused.
 */
package app.animation

import androidx.compose.runtime.Composable
import app.promo.components.PromoIcon
import androidx.compose.material3.MaterialTheme
import promo.PromoIcons
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.dp

internal object Animation1Singletons {
    /**
     * Draws ICON_1 at 76 dp, tinted with the theme's primary color.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_1, size = 76.dp, tint = MaterialTheme.colorScheme.primary)
    }
}
