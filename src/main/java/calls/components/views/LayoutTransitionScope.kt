/*
 * Holds the shared-transition scope and the animated-content scope together, so a descendant can
 * mark an element as shared without being passed both scopes.
 */
package calls.components.views

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

data class LayoutTransitionScope(
    private val transitionScope: SharedTransitionScope,
    private val animationScope: AnimatedContentScope
) {
    /**
     * Elements with equal keys in the outgoing and incoming content are animated between each
     * other.
     */
    @Composable
    fun Modifier.sharedElement(key: Any): Modifier = with(transitionScope) {
        sharedElement(rememberSharedContentState(key), animationScope)
    }
}
