/*
 * Holds mutable defaults for local audio and video track options and for publishing. The
 * videoCapture and encoding fields start from ScreenSharePresets.ORIGINAL, while the other fields
 * use library defaults. isReady exposes the private ready flag as read-only, and that flag starts
 * false.
 */
package app.livekit.transport

import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.ScreenSharePresets
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions

class PublishSettings {
    var roomOptions: LocalAudioTrackOptions = LocalAudioTrackOptions()

    var trackOptions: AudioTrackPublishDefaults = AudioTrackPublishDefaults()

    var audioCapture: LocalVideoTrackOptions = LocalVideoTrackOptions()

    /**
     * Passes true as the first argument and takes its capture parameters from the same ORIGINAL
     * preset whose encoding the next field uses.
     */
    var videoCapture: LocalVideoTrackOptions = LocalVideoTrackOptions(true, captureParams = ScreenSharePresets.ORIGINAL.capture)

    var encoding: VideoTrackPublishDefaults = VideoTrackPublishDefaults(ScreenSharePresets.ORIGINAL.encoding)

    var defaultEncoding: VideoTrackPublishDefaults = VideoTrackPublishDefaults()

    private var ready = false

    val isReady: Boolean get() = ready
}
