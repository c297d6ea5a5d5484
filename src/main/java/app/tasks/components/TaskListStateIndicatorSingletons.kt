/*
 * Holds one composable lambda that turns each ListState into content centered in a full-size box.
 * Its AnimatedContentScope receiver means it is used as the content of an animated container that
 * switches on list state. Loading shows a spinner, and the two empty states show EmptyState with
 * their own icon and text. Because the lambda lives in an object, the same instance is reused
 * everywhere.
 */
package app.tasks.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.tasks.Icons
import app.tasks.Strings
import app.ui.designsystem.EmptyState
import ui.list.ListState

internal object TaskListStateIndicatorSingletons {
    // Content shown for each list state inside the animated container.
    val stateContent: @Composable AnimatedContentScope.(ListState) -> Unit =
        { targetState ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Any other ListState value goes to else and leaves the box blank.
                when (targetState) {
                    ListState.LOADING -> {
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    ListState.EMPTY -> {
                        EmptyState(
                            icon = Icons.emptyTasks,
                            title = Strings.emptyTasksTitle,
                            description = Strings.emptyTasksDescription,
                        )
                    }
                    // EMPTY_SEARCH is kept apart from EMPTY so that a search with no matches gets
                    // its own icon and wording.
                    ListState.EMPTY_SEARCH -> {
                        EmptyState(
                            icon = Icons.emptySearch,
                            title = Strings.emptySearchTitle,
                            description = Strings.emptySearchDescription,
                        )
                    }
                    else -> {}
                }
            }
        }
}
