/*
 * Draws the caption row of a participant tile, switching between two layouts keyed on isMuted.
 * When isMuted is true, the row shows a mute icon followed by the display name, and the icon
 * separately animates in and out with the audio track's muted state. When it is false, the row
 * shows a small spinner and a fixed text label. Both rows use the same padding and alignment, so a
 * switch changes only their contents.
 */
package app.call.video

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.livekit.android.compose.state.rememberTrackMuted
import io.livekit.android.compose.types.TrackReference
import app.ui.compose.LoadingText

@Composable
fun ParticipantNameAndStatus(
    audioTrack: TrackReference,
    isMuted: Boolean,
    displayName: String?,
    modifier: Modifier = Modifier
) {
    AnimatedContent(
        targetState = isMuted,
        modifier = modifier
    ) {
        // During a transition both branches can be composed at once, each with its own value of
        // it.
        if (it) {
            Row(
                modifier = modifier
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // rememberTrackMuted observes the audio track itself. The icon therefore appears
                // when the microphone is muted and disappears when it is unmuted, independently of
                // the outer isMuted switch.
                AnimatedVisibility(
                    visible = rememberTrackMuted(audioTrack).value,
                    content = ParticipantNameAndMicSingletons.`lambda-1`
                )

                // displayName may be null while the user record is still loading.
                LoadingText(
                    text = displayName,
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            Row(
                modifier = modifier
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 16 dp size and 4 dp end padding match the mute icon's footprint, so the text
                // starts at the same offset in both states.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp).padding(end = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    strokeWidth = 1.dp
                )

                Text(
                    text = "Подключение",
                    color = MaterialTheme.colorScheme.onSurface,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
