/*
 * Shows the third promo page's picture with a badge at its top-right corner, both entering
 * together through one AnimatedVisibility.
 */
package app.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.promo.components.PromoIcon
import promo.PromoIcons

/**
 * The third promo page: its picture pops in with the unread dot at its corner; hiding removes them
 * at once.
 */
@Composable
fun Animation3(visible: Boolean) {
    // Fade and scale share AnimationSpecs.floatSpec, so both run on the same spring.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) +
                scaleIn(animationSpec = AnimationSpecs.floatSpec),
        exit = ExitTransition.None,
    ) {
        Box(contentAlignment = Alignment.TopEnd) {
            PromoIcon(PromoIcons.ICON_7, size = 76.dp)
            // The 8 dp right and 8 dp up offset pushes the badge past the icon's corner; the
            // lambda gets the AnimatedVisibility scope, so it can follow this page's enter.
            Box(Modifier.offset(8.dp, (-8).dp)) { Animation3Singletons.lambda1(this@AnimatedVisibility) }
        }
    }
}
