/*
 * Renders the status area under a selectable chat list, crossfading between states. While the list
 * has no items, it shows a spinner for LOADING, an error with a retry action for ERROR, or an
 * empty message for EMPTY. In every other case, including any state once items exist, it shows
 * only a full-width spacer. The query shown in the empty message is held in remembered state and
 * copied only when the list state changes to EMPTY. Typing afterwards therefore leaves the message
 * unchanged until the state changes again.
 */
package forward.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.chat.model.SelectableChat
import app.forward.AttachSourceKind
import app.forward.R
import app.ui.designsystem.PrimaveraCircularProgressIndicator
import app.ui.designsystem.EmptyState
import app.ui.designsystem.renderEmptyState
import ui.list.ListState

@Composable
public fun SelectableChatStateIndicator(
    state: ListState,
    items: List<SelectableChat>,
    query: String,
    onError: () -> Unit,
) {
    // Query shown in the empty message; only taken over once the state turns EMPTY
    var emptyQuery: String by remember { mutableStateOf("") }
    // The effect is keyed on state alone, so a query change while the state stays EMPTY does not
    // restart it. For example, if the state turns EMPTY while the query is "ab", the message keeps
    // "ab" even after the query becomes "abc".
    LaunchedEffect(state) {
        if (state == ListState.EMPTY) {
            emptyQuery = query
        }
    }
    // The content key is the whole target value. A change in the list state, in emptiness or in
    // the captured query counts as new content and runs the fade.
    AnimatedContent(
        targetState = IndicatorState(state, items.isEmpty(), emptyQuery),
        modifier = Modifier.fillMaxWidth(),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "StateIndicator",
        contentKey = { it }
    ) { (currentState, isEmpty, currentQuery) ->
        if (currentState == ListState.LOADING && isEmpty) {
            PrimaveraCircularProgressIndicator(Modifier.fillMaxWidth())
        } else if (currentState == ListState.ERROR && isEmpty) {
            // The action button calls onError, so the caller decides how to retry.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                EmptyState(
                    AttachSourceKind.errorIcon,
                    R.string.error_title,
                    R.string.error_message,
                    actionLabel = R.string.error_action,
                    onAction = onError,
                )
            }
        } else if (currentState == ListState.EMPTY && isEmpty) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The subtitle uses the destructured currentQuery, not the live query parameter,
                // so the fading-out content keeps its own text.
                renderEmptyState(
                    AttachSourceKind.emptyIcon,
                    R.string.empty_title,
                    subtitle = stringResource(R.string.empty_format, currentQuery),
                )
            }
        } else {
            // The spacer keeps full width, so the animated area stays as wide as the list in every
            // state.
            Spacer(Modifier.fillMaxWidth())
        }
    }
}
