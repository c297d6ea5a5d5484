package app.call.video

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import io.livekit.android.compose.state.rememberTrackMuted
import io.livekit.android.compose.types.TrackReference
import app.calls.video.VideoStream
import app.ui.gradient.bottomGradient
import com.belbero.model.images.preset.AvatarImage

/**
 * Renders a participant's video [videoTrack] with a bottom‑gradient overlay and selects the visible content.
 *
 * - If [videoTrack] is unmuted → renders a live video track via [VideoStream].
 * - Otherwise → shows a [VideoPlaceholder] with the avatar.
 *
 * @param videoTrack The participant's [TrackReference] to display.
 * @param avatar  Image preset used for the placeholder avatar.
 * @param modifier Compose [Modifier] for layout and background.
 */
@Composable
fun ParticipantVideo(
    videoTrack: TrackReference, avatar: AvatarImage?, modifier: Modifier = Modifier
) {
    // Muted state drives AnimatedContent, so every mute or unmute swaps placeholder and live
    // stream with a transition instead of an instant cut.
    val isMuted by rememberTrackMuted(videoTrack)
    AnimatedContent(
        targetState = isMuted,
        transitionSpec = { contentTransform() },
        modifier = modifier.background(MaterialTheme.colorScheme.background),
        label = "video_track_change"
    ) { muted ->
        if (muted) VideoPlaceholder(avatar, Modifier.fillMaxSize())
        else {
            // Only the live stream gets the bottom gradient; the placeholder is drawn without it.
            VideoStream(
                trackReference = videoTrack,
                modifier = Modifier.fillMaxSize().bottomGradient()
            )
        }
    }
}

/**
 * Fade-in and fade-out run together, so during a switch both contents are briefly drawn over the
 * background color.
 */
private fun AnimatedContentTransitionScope<Boolean>.contentTransform() =
    fadeIn().togetherWith(fadeOut())
