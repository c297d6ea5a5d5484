// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: a video track drawn into the real livekit-android SDK's
// TextureViewRenderer inside Compose. Only what the app calls.
package io.livekit.android.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import io.livekit.android.compose.local.RoomLocal
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.RendererCommon

@Composable
fun VideoRenderer(
    videoTrack: VideoTrack?,
    modifier: Modifier = Modifier,
    scaleType: ScaleType = ScaleType.Fill,
    mirror: Boolean = false,
) {
    val room = RoomLocal.current
    var view by remember { mutableStateOf<TextureViewRenderer?>(null) }
    AndroidView(
        factory = { context ->
            TextureViewRenderer(context).also {
                room.initVideoRenderer(it)
                view = it
            }
        },
        modifier = modifier,
        update = {
            it.setMirror(mirror)
            it.setScalingType(
                if (scaleType == ScaleType.FitInside) RendererCommon.ScalingType.SCALE_ASPECT_FIT
                else RendererCommon.ScalingType.SCALE_ASPECT_FILL
            )
        },
    )
    // The track draws into the view while both are there; a new track or leaving detaches it.
    DisposableEffect(videoTrack, view) {
        val renderer = view
        if (renderer != null) videoTrack?.addRenderer(renderer)
        onDispose { if (renderer != null) videoTrack?.removeRenderer(renderer) }
    }
}
