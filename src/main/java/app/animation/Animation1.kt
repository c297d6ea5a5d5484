/*
 * Shows its content with a fade-in combined with a scale-in, both driven by the shared float spec,
 * and removes it at once when hidden because no exit transition runs.
 */
package app.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.runtime.Composable

// Icon fades in and expands from 0 to full size

@Composable
fun Animation1(
    visible: Boolean
) {
    // With ExitTransition.None, setting visible to false removes the content on the next frame
    // with no fade.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) +
                scaleIn(animationSpec = AnimationSpecs.floatSpec),
        exit = ExitTransition.None,
        content = Animation1Singletons.lambda1
    )
}
