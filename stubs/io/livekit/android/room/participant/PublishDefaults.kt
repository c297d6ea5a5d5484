// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. The publish options that the app builds
// (no media is encoded here). Only what the app calls.
package io.livekit.android.room.participant

import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset
import livekit.org.webrtc.RtpParameters

class AudioTrackPublishDefaults

data class BackupVideoCodec(val codec: String = "vp8", val encoding: VideoEncoding? = null, val simulcast: Boolean = true)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val backupCodec: BackupVideoCodec? = null,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val simulcastLayers: List<VideoPreset> = emptyList(),
)
