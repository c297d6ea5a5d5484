/*
 * Cross-fades the indicator whenever the ListState changes, and
 * TaskListStateIndicatorSingletons.stateContent supplies the content for each state.
 */
package app.tasks.components

import ui.list.ListState
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun TaskListStateIndicator(state: ListState) = AnimatedContent(
    targetState = state,
    modifier = Modifier.fillMaxWidth(),
    transitionSpec = { contentTransform() },
    label = "tasks_state"
) { targetState ->
    TaskListStateIndicatorSingletons.stateContent(this, targetState)
}

/**
 * The new state fades in while the old one fades out at the same time, both with default specs.
 */
private fun AnimatedContentTransitionScope<ListState>.contentTransform() = fadeIn() togetherWith fadeOut()
