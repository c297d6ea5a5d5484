/*
 * Shows a visual for the current invite state, fading from the old rendering to the new one
 * whenever the state value changes, and provides a helper that renders an empty-list message from
 * a string resource.
 */
package select.users.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.invite.InviteState

@Composable
fun SelectableUsersStateIndicator(state: InviteState) {
    // AnimatedContent compares target states by equality, so a new state equal to the current one
    // starts no fade, while a different one fades the old content out and the new content in at
    // the same time.
    AnimatedContent(
        targetState = state,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        content = SelectableUsersStateIndicatorSingletons.content
    )
}

/**
 * Centred by the indicator's box.
 */
@Composable
internal fun showEmptyText(resId: Int) {
    Text(
        text = stringResource(resId),
        modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
    )
}
