/*
 * Shows a participant's screen-share track as a rounded video tile, with the name of the user from
 * a UserTask laid over its bottom-left corner. The video fills the box, and the status label is
 * drawn on top of it because it is declared later.
 */
package participant.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.calls.livekit.rememberScreenTrack
import app.calls.video.VideoStream
import app.ui.gradient.bottomGradient
import app.compose.utils.collectAsNullableState
import loaders.chat.UserTask
import io.livekit.android.compose.ui.ScaleType
import com.belbero.model.user.User
import io.livekit.android.room.participant.Participant

@Composable
fun ParticipantScreenItem(
    participant: Participant,
    userTask: UserTask,
    modifier: Modifier = Modifier
) {
    // Delegated state makes the item recompose when the task's value changes, and when user is
    // null the label gets a null name.
    val user: User? by userTask.collectAsNullableState()
    val screenTrack = rememberScreenTrack(participant)
    // The box's bottom-start alignment applies to both children unless one sets its own alignment.
    Box(
        modifier.clip(RoundedCornerShape(12.dp)),
        Alignment.BottomStart
    ) {
        VideoStream(
            trackReference = screenTrack,
            modifier = Modifier.bottomGradient(),
            contentScale = ScaleType.FitInside
        )
        ScreenSharingStatus(
            name = user?.name
        )
    }
}
