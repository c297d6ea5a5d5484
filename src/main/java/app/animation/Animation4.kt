/*
 * Builds the fourth promo page as a column of entries, each in its own AnimatedVisibility driven
 * by the same visible flag, so all of them start entering at the same moment rather than one after
 * another.
 */
package app.animation

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

/**
 * The fourth promo page: the five icons of Animation4Singletons slide in one under another;
 * hiding removes them at once.
 */
@Composable
fun Animation4(visible: Boolean) {
    // Each entry takes an AnimatedVisibilityScope receiver, so it can be passed directly as
    // AnimatedVisibility's content.
    val icons: List<@Composable (AnimatedVisibilityScope.() -> Unit)> = listOf(
        Animation4Singletons.lambda1,
        Animation4Singletons.lambda2,
        Animation4Singletons.lambda3,
        Animation4Singletons.lambda4,
        Animation4Singletons.lambda5,
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The offset lambda returns the full height, so each icon starts one height below its
        // place and rises in on a default spring, while the fade uses floatSpec.
        icons.forEach { icon ->
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn(animationSpec = AnimationSpecs.floatSpec) +
                        slideInVertically(animationSpec = androidx.compose.animation.core.spring()) { it },
                exit = ExitTransition.None,
                content = icon
            )
        }
    }
}
