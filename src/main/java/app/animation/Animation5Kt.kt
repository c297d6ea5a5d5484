/*
 * Fades in the 60 dp icon from Animation5Singletons with the shared spring whenever visible
 * becomes true.
 */
package app.animation

import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedVisibility

@Composable
fun ShowAnimation5(visible: Boolean) {
    // With ExitTransition.None the icon leaves at once, without fading, when visible becomes
    // false.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec),
        exit = ExitTransition.None,
        content = Animation5Singletons.lambda1
    )
}
