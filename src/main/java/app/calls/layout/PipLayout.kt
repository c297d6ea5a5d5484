/*
 * Shows one video for a picture-in-picture window and keeps that window's settings matched to what
 * is on screen. It picks one tile from the participant list and cross-fades to it whenever the
 * choice changes. A camera tile draws the video with the user's avatar, and a screen tile draws
 * the shared stream. Each branch writes the shared pipSize state: camera tiles reset it to square,
 * and screen shares copy each frame's width and height. A change to pipSize, or to the local
 * camera or microphone flag, reruns setPipParams.
 */
package app.calls.layout

import android.util.Rational
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import call.room.ParticipantTile
import call.room.ParticipantTile.CameraTile
import call.room.ParticipantTile.ScreenTile
import call.room.ParticipantTile.SelfTile
import app.call.video.ParticipantVideo
import app.calls.livekit.localParticipant
import app.calls.livekit.remoteParticipant
import app.calls.livekit.rememberScreenTrack
import app.calls.livekit.rememberVideoTrack
import io.livekit.android.compose.state.rememberTrack
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.flow
import app.calls.utils.setPipParams
import app.calls.video.VideoStream
import app.compose.utils.collectAsNullableState

/**
 * participantItems must hold a screen tile or a camera tile for the remote or local identity,
 * because the last fallback uses first, which throws when nothing matches.
 */
@Composable
fun PipLayout(
    participantItems: List<ParticipantTile>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val localParticipant = localParticipant()
    val remoteParticipant = remoteParticipant()

    // Holds width to height. It starts at 1 to 1, so the first ratio sent is 1/1.
    var pipSize by remember { mutableStateOf<Pair<Int, Int>>(1 to 1) }

    // Both flags are collected from property flows, so turning the camera or microphone on or off
    // re-keys the effect below.
    val cameraOn by localParticipant::isCameraEnabled.flow.collectAsState()
    val micOn by localParticipant::isMicrophoneEnabled.flow.collectAsState()

    // Keep the picture-in-picture window's aspect ratio and controls in sync
    LaunchedEffect(pipSize, cameraOn, micOn) {
        // A screen frame of 1920 by 1080 gives Rational(1920, 1080) here.
        setPipParams(
            context,
            aspectRatio = Rational(pipSize.first, pipSize.second),
            isVideoEnabled = cameraOn,
            isAudioEnabled = micOn,
        )
    }

    // Prefer a screen share, then the remote camera, then the local camera
    val currentVideoStream = remember(participantItems, remoteParticipant) {
        // A screen tile from any participant wins before any camera tile, and the choice is
        // recomputed only when the list or the remote participant changes.
        participantItems.firstOrNull { item -> item is ScreenTile }
            ?: participantItems.firstOrNull { item -> item is CameraTile && item.participant.identity == remoteParticipant.identity }
            ?: participantItems.first { item -> item is CameraTile && item.participant.identity == localParticipant.identity }
    }

    AnimatedContent(
        targetState = currentVideoStream,
        modifier = modifier,
        transitionSpec = {
            fadeIn().togetherWith(fadeOut())
        }
    ) { videoStream ->
        when (videoStream) {
            is CameraTile -> {
                val track = rememberVideoTrack(videoStream.participant)
                val user by videoStream.user.collectAsNullableState()
                // Camera video uses a square window
                LaunchedEffect(track) {
                    // Keyed on track, so this resets to square on every camera track change,
                    // including a switch back from a screen share.
                    pipSize = 1 to 1
                }
                ParticipantVideo(
                    videoTrack = track,
                    avatar = user?.avatarImage(),
                )
            }

            is ScreenTile -> {
                val trackReference = rememberScreenTrack(videoStream.participant)
                val track = rememberTrack<VideoTrack>(trackReference)
                // Keyed on track, so a replaced or removed track detaches its listener and can no
                // longer write pipSize.
                DisposableEffect(track) {
                    // Follow the shared screen's frame size
                    val frameListener = FrameSizeSink { _, w, h ->
                        if (pipSize.first != w || pipSize.second != h) {
                            pipSize = w to h
                        }
                    }
                    // While the track is null, no listener is attached and pipSize keeps its last
                    // value.
                    track?.addRenderer(frameListener)
                    onDispose {
                        track?.removeRenderer(frameListener)
                    }
                }

                // Drawing the stream is separate from the frame-size listener above.
                VideoStream(trackReference)
            }

            is SelfTile -> {}
        }

    }
}
