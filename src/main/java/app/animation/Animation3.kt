package app.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.runtime.Composable

/**
 * The third promo page: the unread dot pops in; hiding removes it at once.
 */
@Composable
fun Animation3(visible: Boolean) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) +
                scaleIn(animationSpec = AnimationSpecs.floatSpec),
        exit = ExitTransition.None,
        content = Animation3Singletons.lambda1
    )
}
