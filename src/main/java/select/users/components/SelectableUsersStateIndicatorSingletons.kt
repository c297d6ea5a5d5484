package select.users.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.invite.R
import app.invite.InviteState

internal object SelectableUsersStateIndicatorSingletons {

    /**
     * Content for an AnimatedContent keyed on InviteState, so switching states animates between
     * these branches inside a full-width box.
     */
    val content: @Composable AnimatedContentScope.(InviteState) -> Unit = { state ->
        Box(
            contentAlignment = Alignment.Center,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.background)
        ) {
            // Only loading and the two empty states show anything; for any other state the box
            // holds a Spacer. An empty result picks its text by canInvite.
            when (state) {
                is InviteState.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.primary
                )
                is InviteState.EmptyAlmostEmail -> showEmptyText(R.string.empty_almost_email)
                is InviteState.EmptyResult -> showEmptyText(
                    if (state.canInvite) R.string.empty_result_invite else R.string.empty_result
                )
                else -> Spacer(
                    modifier = Modifier.height(0.dp)
                )
            }
        }
    }
}
