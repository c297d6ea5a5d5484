// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. Tracks and their publications: no media
// flows, so a video track hands its renderers no frames. Only what the app calls.
package io.livekit.android.room.track

import io.livekit.android.util.FlowDelegate
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoSink

abstract class Track(val name: String) {
    enum class Source { UNKNOWN, CAMERA, MICROPHONE, SCREEN_SHARE, SCREEN_SHARE_AUDIO }

    /** No media connection, so no statistics. */
    suspend fun getRTCStats(): RTCStatsReport? = null
}

open class VideoTrack(name: String) : Track(name) {
    private val sinks = LinkedHashSet<VideoSink>()

    open fun addRenderer(renderer: VideoSink) {
        sinks += renderer
    }

    open fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
    }
}

class LocalVideoTrack(name: String) : VideoTrack(name) {
    /** A camera without frames looks the same from either side. */
    fun switchCamera() = Unit
}

open class TrackPublication(val sid: String, val source: Track.Source, track: Track?, muted: Boolean) {
    var track: Track? by FlowDelegate(track)
        internal set
    var muted: Boolean by FlowDelegate(muted)
        internal set
}
