/*
 * Groups five AnimatedVisibility content lambdas, each drawing one PromoIcon at its default size.
 * Only lambda3 and lambda4 set a tint, and both use the theme's primary color.
 */
package app.animation

import androidx.compose.material3.MaterialTheme

import androidx.compose.runtime.Composable
import app.promo.components.PromoIcon
import promo.PromoIcons
import androidx.compose.animation.AnimatedVisibilityScope

internal object Animation4Singletons {
    /**
     * No size or tint is passed, so PromoIcon's own defaults apply here and also in lambda2 and
     * lambda5.
     */
    val lambda1: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_2)
    }

    val lambda2: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_3)
    }

    val lambda3: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_4, tint = MaterialTheme.colorScheme.primary)
    }
    val lambda4: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_5, tint = MaterialTheme.colorScheme.primary)
    }
    val lambda5: @Composable (AnimatedVisibilityScope.() -> Unit) = {
        PromoIcon(PromoIcons.ICON_6)
    }
}
