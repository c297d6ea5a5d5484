/*
 * Shows one participant's video within the given modifier: a camera tile gets its camera track and
 * the user's avatar, while any other tile gets its screen-share track fitted inside the bounds.
 * The video is tagged with sharedElement by tile id, and both a tap and system back call onBack.
 */
package app.calls.layout

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import app.call.video.ParticipantVideo
import app.compose.utils.collectAsNullableState
import app.calls.livekit.rememberScreenTrack
import app.calls.livekit.rememberVideoTrack
import calls.components.views.ItemTransitionScope
import app.calls.video.VideoStream
import app.ui.modifiers.debouncedClickable
import call.room.ParticipantTile
import io.livekit.android.compose.ui.ScaleType

/**
 * Full-screen video of the focused participant; a click goes back.
 * */
@Composable
fun FullScreenLayout(
    focused: ParticipantTile,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BackHandler(true, onBack)
    ItemTransitionScope {
        // indication = null means a tap shows no press feedback over the video.
        val tileModifier = modifier
            .sharedElement(focused.id)
            .debouncedClickable(indication = null) {
                onBack()
            }
        // Only CameraTile takes the camera path; ScreenTile and SelfTile both fall to else and use
        // rememberScreenTrack.
        when (focused) {
            is ParticipantTile.CameraTile -> {
                val track = rememberVideoTrack(focused.participant)
                // The user is collected as nullable state, so avatar stays null until a value
                // arrives.
                val user by focused.user.collectAsNullableState()
                ParticipantVideo(
                    videoTrack = track,
                    avatar = user?.avatarImage(),
                    modifier = tileModifier,
                )
            }

            else -> {
                val track = rememberScreenTrack(focused.participant)
                VideoStream(
                    track,
                    tileModifier,
                    ScaleType.FitInside,
                    true,
                )
            }
        }
    }
}
