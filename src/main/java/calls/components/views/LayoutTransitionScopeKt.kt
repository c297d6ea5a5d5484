/*
 * Animates between layout modes and provides a LayoutTransitionScope to each mode's content
 * through a composition local. ItemTransitionScope reads that scope back, so it must run inside
 * LayoutTransitionScope.
 */
package calls.components.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import call.room.LayoutMode

/**
 * There is no usable default, so reading this outside a provider throws IllegalStateException.
 */
val LocalTransitionScope =
    staticCompositionLocalOf<LayoutTransitionScope> { throw IllegalStateException() }

@Composable
fun ItemTransitionScope(content: @Composable LayoutTransitionScope.() -> Unit) {
    content(LocalTransitionScope.current)
}


@Composable
fun LayoutTransitionScope(
    mode: LayoutMode, modifier: Modifier = Modifier,
    content: @Composable (LayoutMode) -> Unit
) {
    // When mode changes, the old and new content are composed together during the animation, and
    // each gets its own AnimatedContentScope.
    SharedTransitionScope { transitionModifier ->
        AnimatedContent(
            targetState = mode,
            modifier = modifier.then(transitionModifier)
        ) { targetState ->
            CompositionLocalProvider(
                LocalTransitionScope provides LayoutTransitionScope(
                    this@SharedTransitionScope,
                    this@AnimatedContent
                )
            ) {
                // Content receives targetState rather than mode, so the exiting content keeps
                // drawing its own previous mode.
                content(targetState)
            }
        }
    }
}
