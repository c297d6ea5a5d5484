/*
 * Renders a video track reference in a centred box that can be pinch-zoomed and panned, with the
 * zoom and pan applied as a graphics-layer transform on the renderer. The size of the container,
 * the scale and the offset are remembered state that the gesture callback reads and writes. For
 * FitInside, the space around the video is filled either by a blurred Fill copy or by a black
 * background. When debug mode is on, stream stats are drawn in the top-end corner.
 */
package app.calls.video

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import app.phone.isAtLeastS
import io.livekit.android.compose.state.rememberTrack
import io.livekit.android.compose.types.TrackReference
import io.livekit.android.compose.ui.ScaleType
import io.livekit.android.compose.ui.VideoRenderer
import io.livekit.android.room.track.VideoTrack
import app.call.stats.VideoStreamStats
import app.call.stats.DebugEnabled

@Composable
internal fun VideoStream(
    trackReference: TrackReference,
    modifier: Modifier = Modifier,
    contentScale: ScaleType = ScaleType.Fill,
    mirrored: Boolean = false,
) {
    val source = rememberTrack<VideoTrack>(trackReference)
    // The measured container size is needed to work out how far panning may go at the current
    // scale.
    var containerSizePacked by remember { mutableStateOf(IntSize.Zero) }
    var scale by remember { mutableFloatStateOf(1f) }
    var offsetPacked by remember { mutableStateOf(Offset.Zero) }

    // The scale is clamped first, so the pan limit below uses the new scale; back at scale 1 the
    // limit is zero, so the offset snaps back to the centre.
    val transformableState = rememberTransformableState { zoom, pan, _ ->
        scale = (scale * zoom).coerceIn(1f, 3f)
        // Panning is limited to the area the zoomed video extends beyond the container.
        val max = containerSizePacked.toSize() / 2f * (scale - 1f)
        // Example: a 400x300 container at scale 2 gives a limit of 200 by 150, so x stays in
        // -200..200 and y stays in -150..150.
        val newX = (offsetPacked.x + pan.x * zoom).coerceIn(-max.width, max.width)
        val newY = (offsetPacked.y + pan.y * zoom).coerceIn(-max.height, max.height)
        offsetPacked = Offset(newX, newY)
    }

    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // For FitInside, a blurred Fill copy sits behind the video where isAtLeastS() holds; a black background is used otherwise.
        if (contentScale == ScaleType.FitInside && isAtLeastS()) {
            VideoRenderer(source, Modifier.blur(32.dp), scaleType = ScaleType.Fill)
        }
        val fill = Modifier.fillMaxSize()
        // The black background goes only on the FitInside branch without the blurred copy, so the
        // letterbox area is never left transparent.
        val mod = (if (contentScale == ScaleType.FitInside && !isAtLeastS()) fill.background(Color.Black) else fill)
            .onSizeChanged { containerSizePacked = it }

        // The transform is drawn after layout, so onSizeChanged reports the unscaled container
        // size.
        VideoRenderer(
            source,
            mod
                .graphicsLayer(scaleX = scale, scaleY = scale, translationX = offsetPacked.x, translationY = offsetPacked.y)
                .transformable(transformableState, enabled = mirrored),
            scaleType = contentScale
        )

        // Stats need a live track, so nothing is shown while the publication or its track is null.
        if (DebugEnabled.current) {
            trackReference.publication?.track?.let { VideoStreamStats(it, Modifier.align(Alignment.TopEnd).padding(4.dp)) }
        }
    }
}
