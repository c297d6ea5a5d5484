/*
 * Renders one call participant's tile. It reads the user record from userTask, the participant's
 * activity and speaking flags, and its video and audio track references. It then stacks the video
 * or avatar under a name-and-status row pinned to the bottom-start corner. The same 12 dp rounded
 * shape is used for both the gradient border and the clip.
 */
package app.call.video

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.compose.utils.collectAsNullableState
import app.calls.livekit.rememberAudioTrack
import app.calls.livekit.rememberIsActive
import app.calls.livekit.rememberIsSpeaking
import app.calls.livekit.rememberVideoTrack
import app.ui.gradient.borderGradient
import io.livekit.android.room.participant.Participant
import loaders.chat.UserTask

@Composable
fun ParticipantCameraItem(
    participant: Participant,
    userTask: UserTask,
    modifier: Modifier = Modifier
) {
    // user may be null until userTask delivers a record, so the avatar and display name are passed
    // on as null meanwhile.
    val user by userTask.collectAsNullableState()
    // The value of rememberIsActive is forwarded as isMuted. ParticipantNameAndStatus shows the
    // name row when it is true and the progress row when it is false.
    val isMuted = participant.rememberIsActive()
    val isSpeaking = participant.rememberIsSpeaking()
    val trackRef = rememberVideoTrack(participant)
    val audioTrackRef = rememberAudioTrack(participant)
    val shape = RoundedCornerShape(12.dp)

    // The width animates toward 2 dp while the participant speaks and back to 0 dp when speech
    // stops, so the border is invisible at rest.
    val borderWidth by animateDpAsState(if (isSpeaking) 2.dp else 0.dp)

    Box(
        modifier = modifier
            .borderGradient(
                width = borderWidth,
                shape = shape
            )
            .clip(shape),
    ) {
        ParticipantVideo(
            videoTrack = trackRef,
            avatar = user?.avatarImage(),
            modifier = Modifier.fillMaxSize()
        )

        ParticipantNameAndStatus(
            audioTrack = audioTrackRef,
            isMuted = isMuted,
            displayName = user?.displayName(),
            modifier = Modifier.align(Alignment.BottomStart)
        )
    }
}
