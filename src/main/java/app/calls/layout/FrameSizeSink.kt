package app.calls.layout

import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/**
 * A [VideoSink] that reports each incoming frame's rotated width and height to [onFrame],
 * skipping frames with a zero dimension.
 */
internal class FrameSizeSink(
    private val onFrame: (sink: FrameSizeSink, width: Int, height: Int) -> Unit,
) : VideoSink {
    override fun onFrame(frame: VideoFrame) {
        // Rotated sizes are reported, so a 640x480 frame turned 90 degrees reports 480x640.
        val width = frame.rotatedWidth
        val height = frame.rotatedHeight
        // onFrame never receives a zero width or height.
        if (width == 0 || height == 0) return
        this.onFrame.invoke(this, width, height)
    }
}
