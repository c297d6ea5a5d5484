/*
 * Renders a bar of call buttons whose icons and colours follow the local participant's camera and
 * microphone mute state and the current audio device state. Mute state is read through remembered
 * state, so the buttons update when a track is muted or unmuted. Microphone and camera clicks
 * report their state at click time to the caller. Camera switching acts directly on the
 * participant's track. Two private helpers pick the enabled or disabled colour pair.
 */
package app.call.controls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.calls.R
import app.calls.livekit.iconRes
import app.calls.livekit.isActive
import app.calls.livekit.rememberAudioTrack
import app.calls.livekit.localParticipant
import app.calls.livekit.rememberVideoTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.compose.state.rememberTrackMuted

@Composable
fun CallControls(
    onAudio: (Boolean) -> Unit,
    onVideo: (Boolean) -> Unit,
    onSpeaker: () -> Unit,
    onDisconnect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val participant = localParticipant()
    val cameraTrackRef = rememberVideoTrack(participant)
    val microphoneTrackRef = rememberAudioTrack(participant)
    // Enabled is the inverse of muted, so a muted camera gives false and shows the off icon.
    val cameraEnabled = !rememberTrackMuted(cameraTrackRef).value
    val microphoneEnabled = !rememberTrackMuted(microphoneTrackRef).value
    val audioDeviceState = rememberAudioDevice()
    // The background is applied before the padding and navigation-bar insets, so the surface
    // colour extends under the system navigation bar while the buttons sit above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(vertical = 8.dp)
            .windowInsetsPadding(WindowInsets.navigationBars),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The speaker button takes its icon and highlight from the audio device state, and its
        // click calls onSpeaker with no arguments.
        CallButton(
            icon = audioDeviceState.iconRes(),
            text = stringResource(R.string.call_speaker),
            tintColor = buttonTint(enabled = audioDeviceState.isActive()),
            backgroundColor = buttonBackground(enabled = audioDeviceState.isActive()),
            onClick = onSpeaker,
        )
        CallButton(
            icon = if (microphoneEnabled) R.drawable.ic_mic_on else R.drawable.ic_mic_off,
            text = stringResource(R.string.call_microphone),
            tintColor = buttonTint(enabled = microphoneEnabled),
            backgroundColor = buttonBackground(enabled = microphoneEnabled),
            onClick = { onAudio(microphoneEnabled) },
        )
        CallButton(
            if (cameraEnabled) R.drawable.ic_videocam_on else R.drawable.ic_videocam_off,
            text = stringResource(R.string.call_camera),
            tintColor = buttonTint(cameraEnabled),
            backgroundColor = buttonBackground(cameraEnabled),
            onClick = { onVideo(cameraEnabled) },
        )
        // The default helper arguments give this button the enabled colours at all times.
        CallButton(
            R.drawable.ic_switch_camera,
            text = stringResource(R.string.call_switch_camera),
            tintColor = buttonTint(),
            backgroundColor = buttonBackground(),
            // Switches the first local video track, if any, to the other camera
            onClick = { participant.videoTrackPublications.mapNotNull { it.first.track }.filterIsInstance<LocalVideoTrack>().firstOrNull()?.switchCamera() },
        )
        // Disconnect uses fixed error-container colours that do not depend on any track state.
        CallButton(
            R.drawable.ic_call_end,
            text = stringResource(R.string.call_disconnect),
            tintColor = MaterialTheme.colorScheme.onPrimary,
            backgroundColor = MaterialTheme.colorScheme.errorContainer,
            onClick = onDisconnect
        )
    }
}

@Composable
private fun buttonBackground(enabled: Boolean = true): Color {
    // Enabled buttons use primary, and disabled ones use surfaceVariant.
    return if (enabled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
}

@Composable
private fun buttonTint(enabled: Boolean = true): Color {
    // Each tint pairs with its background in buttonBackground: onPrimary over primary, and
    // onSurface over surfaceVariant.
    return if (enabled) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface
}
