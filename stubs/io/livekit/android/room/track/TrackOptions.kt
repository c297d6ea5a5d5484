// Stand-in for the livekit-android SDK's client (io.livekit.android.**), which can't run here: its
// WebRTC native library is built for Android devices only. The capture options and video presets
// that the app builds (no media is captured here). Only what the app calls.
package io.livekit.android.room.track

class LocalAudioTrackOptions

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

interface VideoPreset {
    val capture: VideoCaptureParameter
    val encoding: VideoEncoding
}

data class CustomVideoPreset(override val capture: VideoCaptureParameter, override val encoding: VideoEncoding) : VideoPreset

enum class ScreenSharePresets(override val capture: VideoCaptureParameter, override val encoding: VideoEncoding) : VideoPreset {
    H720_FPS5(VideoCaptureParameter(1280, 720, 5), VideoEncoding(800_000, 5)),
    H720_FPS15(VideoCaptureParameter(1280, 720, 15), VideoEncoding(1_500_000, 15)),
    H720_FPS30(VideoCaptureParameter(1280, 720, 30), VideoEncoding(2_000_000, 30)),
    ORIGINAL(VideoCaptureParameter(0, 0, 30), VideoEncoding(7_000_000, 30)),
}

enum class VideoCodec(val codecName: String) { VP8("vp8"), H264("h264") }
