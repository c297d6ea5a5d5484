// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. LiveKit.create makes a stand-in Room
// (io.livekit.android.room.Room) with the options and the audio handler given. Only what the app
// calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.e2ee.E2EEOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val e2eeOptions: E2EEOptions? = null,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val screenShareTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val screenShareTrackPublishDefaults: VideoTrackPublishDefaults? = null,
)

class AudioOptions(val audioHandler: AudioHandler? = null)

class LiveKitOverrides(val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(context: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.audioHandler ?: AudioSwitchHandler(context)).apply {
            adaptiveStream = options.adaptiveStream
            options.audioTrackCaptureDefaults?.let { audioTrackCaptureDefaults = it }
            options.videoTrackCaptureDefaults?.let { videoTrackCaptureDefaults = it }
            options.audioTrackPublishDefaults?.let { audioTrackPublishDefaults = it }
            options.videoTrackPublishDefaults?.let { videoTrackPublishDefaults = it }
        }
}
