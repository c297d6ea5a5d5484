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
import select.users.SelectUsersStrings

/**
 * Shows only a status for the user list (spinner or empty message), never the list itself.
 */
@Composable
fun SelectableUsersStateIndicator(state: InviteState) {
    // Keyed on the state, so switching between Loading, Content and Empty cross-fades the old
    // indicator out and the new one in.
    AnimatedContent(
        targetState = state,
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        content = {
            Column(Modifier.fillMaxWidth()) {
                when (it) {
                    InviteState.Loading -> CircularProgressIndicator(
                        Modifier.padding(16.dp).align(Alignment.CenterHorizontally)
                    )
                    // Content draws nothing here; the column stays so the fade-out of the previous
                    // indicator still plays.
                    InviteState.Content -> Unit
                    InviteState.Empty -> EmptyText(SelectUsersStrings.usersListEmptyText)
                }
            }
        }
    )
}

/**
 * ColumnScope receiver is required for align() to centre the text inside the Column.
 */
@Composable
private fun ColumnScope.EmptyText(resId: Int) {
    Text(
        text = stringResource(resId),
        modifier = Modifier.padding(16.dp).align(Alignment.CenterHorizontally),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge
    )
}
