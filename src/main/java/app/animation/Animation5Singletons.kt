/*
 * Holds the content lambda used by ShowAnimation5, which draws ICON_1 at 60 dp, tinted primary.
 */
package app.animation

import androidx.compose.runtime.Composable
import app.promo.components.PromoIcon
import androidx.compose.material3.MaterialTheme
import promo.PromoIcons
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.ui.unit.dp

internal object Animation5Singletons {
    /**
     * This is the same icon as in Animation1Singletons, only smaller.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_1, size = 60.dp, tint = MaterialTheme.colorScheme.primary)
    }
}
