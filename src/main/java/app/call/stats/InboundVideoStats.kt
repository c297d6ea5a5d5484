/*
 * Holds one snapshot of received-video statistics and formats it as a multi-line label.
 */
package app.call.stats

data class InboundVideoStats(
    val bytesReceived: Long,
    val framesDropped: Int,
    val frameWidth: Int,
    val frameHeight: Int,
    val framesPerSecond: Double,
    val decoderImplementation: String,
    val powerEfficientDecoder: Boolean
) {
/**
 * trimIndent strips the shared indentation, so each field prints on its own line, such as
 * "Resolution: 1280x720".
 */
override fun toString(): String {
    return """
            Resolution: ${frameWidth}x${frameHeight}
            FPS: $framesPerSecond
            Bytes: $bytesReceived
            Dropped: $framesDropped
            Decoder: $decoderImplementation
            Hardware: $powerEfficientDecoder
        """.trimIndent()
    }
}
