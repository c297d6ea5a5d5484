/*
 * Holds one composable lambda that draws a subtitle for a given PreviewTab inside an
 * AnimatedContentScope. Each state first lays down a full-width spacer. Only the Chats state then
 * adds a one-line hint text.
 */
package user.preview3

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import app.R
import app.profile.PreviewTab
import app.ui.theme.navbarSubtitle

internal object SpecialSubtitleHolder {
    /**
     * Stored once on the object, so every reader gets the same lambda instance.
     */
    val lambda: @Composable AnimatedContentScope.(targetState: PreviewTab) -> Unit =
        @Composable { targetState ->
            Spacer(modifier = Modifier.fillMaxWidth())
            // Any tab other than Chats renders only the spacer, with no text.
            if (targetState == PreviewTab.Chats) {
                Text(
                    text = stringResource(R.string.special_messages_hint),
                    style = MaterialTheme.typography.navbarSubtitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
}
