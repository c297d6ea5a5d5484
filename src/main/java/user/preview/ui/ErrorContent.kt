/*
 * Renders the user screen's error view: an error state whose icon, title and message depend on
 * whether the state reports not-found, with an exit button layered over its top-left corner that
 * sends ExitScreen to the caller.
 */
package user.preview.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import app.compose.utils.IconButton
import app.profile.ScreenState
import app.profile.UserScreenAction
import app.resources.ErrorIcons
import app.resources.ErrorStrings
import app.ui.designsystem.renderErrorState

/**
 * The caller owns the response to the only action emitted here, ExitScreen.
 */
@Composable
fun ErrorContent(
    uiState: ScreenState.Error,
    onUiEvent: (UserScreenAction) -> Unit,
) {
    // Box children declared later draw on top, so the exit button needs zIndex(2f) to stay above
    // the error state rendered after it.
    Box(contentAlignment = Alignment.TopStart) {
        // Exit button drawn above the error state
        Box(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.systemBars)
                .align(Alignment.TopStart)
                .zIndex(2f),
            contentAlignment = Alignment.TopStart,
        ) {
            IconButton(
                onClick = { onUiEvent(UserScreenAction.ExitScreen) },
                icon = ErrorIcons.exit,
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
        // The single isNotFoud flag picks the icon, title and message together, so the three never
        // mix the not-found and generic sets.
        renderErrorState(
            imageIcon = if (uiState.isNotFoud) ErrorIcons.notFound else ErrorIcons.error,
            label = if (uiState.isNotFoud) ErrorStrings.notFoundTitle else ErrorStrings.errorTitle,
            subLabel = if (uiState.isNotFoud) ErrorStrings.notFoundMessage else ErrorStrings.errorMessage,
        )
    }
}
