/*
 * Chooses the full-screen placeholder for a search, cross-fading whenever the state or the item
 * list changes. LOADING and ERROR draw only when there are no items, because MessagesContent shows
 * them as list footers otherwise. EMPTY and EMPTY_SEARCH always draw, and any other state draws
 * nothing, leaving the list beneath visible.
 */
package components.search

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.resources.EmptyIcons
import app.resources.EmptyTexts
import app.sync.SyncKey
import app.ui.designsystem.EmptyState
import app.ui.designsystem.renderEmptyState
import ui.list.ListState

@Composable
fun SearchStateIndicator(
    items: List<SyncKey>,
    state: ListState,
    query: String,
    onRetry: () -> Unit
) {

    // The target is a Pair, so a new item list with the same state still triggers a fade, since
    // Pair equality compares both parts.
    AnimatedContent(
        targetState = Pair(state, items),
        modifier = Modifier.fillMaxSize(),
        transitionSpec = {
            fadeIn() togetherWith fadeOut()
        },
        label = "search_state"
    ) { (currentState, currentItems) ->
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            when (currentState) {
                ListState.LOADING -> {
                    // A spinner appears only before the first results arrive. Later page loads
                    // show the list's footer LoadingItem instead.
                    if (currentItems.isEmpty()) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                    }
                }

                ListState.EMPTY -> {
                    EmptyState(
                        icon = EmptyIcons.empty,
                        title = EmptyTexts.emptyTitle,
                        description = EmptyTexts.emptyDescription
                    )
                }

                ListState.EMPTY_SEARCH -> {
                    // The query is formatted into the description resource, so the message names
                    // the search that returned nothing.
                    renderEmptyState(
                        icon = EmptyIcons.empty,
                        title = EmptyTexts.emptySearchTitle,
                        subtitle = stringResource(EmptyTexts.emptySearchDescription, query)
                    )
                }

                ListState.ERROR -> {
                    // An error with items already shown draws nothing here, and the retry button
                    // comes from the list's ErrorItem footer.
                    if (currentItems.isEmpty()) {
                        EmptyState(
                            icon = EmptyIcons.error,
                            title = EmptyTexts.errorTitle,
                            description = EmptyTexts.errorDescription,
                            actionLabel = EmptyTexts.retry,
                            onAction = onRetry
                        )
                    }
                }

                else -> {}
            }
        }
    }
}
