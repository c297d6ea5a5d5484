/*
 * Stand-in for the video-compressor library's options (package compression), with only what
 * app.video.VideoProcessor builds: the target display size and bitrate, and the strategy.
 */
package compression

import android.util.Size

enum class CompressionStrategy { TRY_ALL }

class CompressionOptions private constructor(val size: Size?, val bitrate: Int?, val strategy: CompressionStrategy?) {
    class Builder {
        private var size: Size? = null
        private var bitrate: Int? = null
        private var strategy: CompressionStrategy? = null
        fun setSize(size: Size) = apply { this.size = size }
        fun setBitrate(bitrate: Int) = apply { this.bitrate = bitrate }
        fun setStrategy(strategy: CompressionStrategy) = apply { this.strategy = strategy }
        fun build() = CompressionOptions(size, bitrate, strategy)
    }
}
