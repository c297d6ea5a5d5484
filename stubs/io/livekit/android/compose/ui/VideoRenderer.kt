// Stand-in for part of LiveKit's Compose components library (io.livekit.android.compose.*), which
// the registry does not serve: a video track's view. The tracks of the SDK stand-in
// (stubs/io/livekit/android) carry no frames, so the view is a plain black area. Only what the app
// calls.
package io.livekit.android.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import io.livekit.android.room.track.VideoTrack

@Composable
fun VideoRenderer(
    videoTrack: VideoTrack?,
    modifier: Modifier = Modifier,
    scaleType: ScaleType = ScaleType.Fill,
    mirror: Boolean = false,
) {
    Box(modifier.background(Color.Black))
}
