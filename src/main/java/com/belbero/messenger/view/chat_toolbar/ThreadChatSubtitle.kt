/*
 * Chooses the thread toolbar's second line. Typing names come first; otherwise it shows the given
 * network string resource, or a default thread subtitle when that is null.
 */
package com.belbero.messenger.view.chat_toolbar

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import resources.R
import ui.theme.extraSmall

@Composable
fun ThreadChatSubtitle(
    typers: List<String>,
    subtitleRes: Int?,
) {
    when {
        // Typers outrank the network state. The false flag makes TypersInfo list the names instead
        // of leaving them blank.
        typers.isNotEmpty() -> {
            TypersInfo(ToolbarSubtitle.Typers(typers, false))
        }

        // subtitleRes must be a valid string resource id, because stringResource resolves it
        // directly.
        subtitleRes != null -> {
            Text(
                text = stringResource(subtitleRes),
                style = MaterialTheme.typography.extraSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }

        else -> {
            Text(
                text = stringResource(R.string.thread_chat_subtitle),
                style = MaterialTheme.typography.extraSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}
