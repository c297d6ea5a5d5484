/*
 * Polls a track's WebRTC statistics about once a second and shows inbound and outbound video
 * summaries as small cyan text. A coroutine tied to the track fetches a report and takes the first
 * inbound-rtp and first outbound-rtp entries. It converts their member maps into the stats data
 * classes and stores them in remembered state, which recomposes the labels. A label stays hidden
 * while its entry is absent.
 */
package app.call.stats

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import livekit.org.webrtc.RTCStats
import io.livekit.android.room.track.Track

@Composable
fun VideoStreamStats(videoTrack: Track, modifier: Modifier = Modifier) {
    // Kept across recompositions, and null until a report contains an inbound-rtp entry.
    val inboundStats = remember { mutableStateOf<InboundVideoStats?>(null) }
    val outboundStats = remember { mutableStateOf<OutboundVideoStats?>(null) }

    // Keyed on the track, so a new track cancels this loop and starts another; the loop ends only
    // through cancellation, such as at delay.
    LaunchedEffect(videoTrack) {
        while (true) {
            // Fetch the current WebRTC stats report of the track
            val report = videoTrack.getRTCStats()

            // A null report or no matching entry resets the state to null, hiding the previous
            // label.
            inboundStats.value = report?.statsMap?.values
                ?.firstOrNull { it.type == "inbound-rtp" }
                ?.parseInboundStats()

            outboundStats.value = report?.statsMap?.values
                ?.firstOrNull { it.type == "outbound-rtp" }
                ?.parseOutboundStats()
            delay(1000)
        }
    }

    inboundStats.value?.let { stats ->
        Text(stats.toString(), modifier = modifier, color = Color.Cyan, textAlign = TextAlign.End, style=MaterialTheme.typography.labelSmall)
    }

    outboundStats.value?.let { stats ->
        Text(stats.toString(), modifier = modifier, color = Color.Cyan, textAlign = TextAlign.End, style=MaterialTheme.typography.labelSmall)
    }

}

/**
 * Absent or differently typed members fall back to zero, an empty string or false; any Number is
 * accepted, so a Double 1500000.0 becomes 1500000L.
 */
private fun RTCStats.parseInboundStats(): InboundVideoStats = members.run {
    val stats = InboundVideoStats(
        bytesReceived = ((get("bytesReceived") as? Number)?.toLong() ?: 0L),
        framesDropped = ((get("framesDropped") as? Number)?.toInt() ?: 0),
        frameWidth = ((get("frameWidth") as? Number)?.toInt() ?: 0),
        frameHeight = ((get("frameHeight") as? Number)?.toInt() ?: 0),
        framesPerSecond = ((get("framesPerSecond") as? Number)?.toDouble() ?: 0.0),
        decoderImplementation = (get("decoderImplementation") as? String ?: ""),
        powerEfficientDecoder = (get("powerEfficientDecoder") as? Boolean ?: false),
    )
    stats
}

/**
 * Applies the same fallback rules as the inbound parser.
 */
private fun RTCStats.parseOutboundStats(): OutboundVideoStats = members.run {
    val stats = OutboundVideoStats(
        bytesSent = ((get("bytesSent") as? Number)?.toLong() ?: 0L),
        targetBitrate = ((get("targetBitrate") as? Number)?.toLong() ?: 0L),
        frameWidth = ((get("frameWidth") as? Number)?.toInt() ?: 0),
        frameHeight = ((get("frameHeight") as? Number)?.toInt() ?: 0),
        framesPerSecond = ((get("framesPerSecond") as? Number)?.toDouble() ?: 0.0),
        qualityLimitationReason = (get("qualityLimitationReason") as? String ?: ""),
    )

    stats
}
