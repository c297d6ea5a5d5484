/*
 * Holds one snapshot of sent-video statistics, formatted as one labelled line per field.
 */
package app.call.stats

data class OutboundVideoStats(
    val bytesSent: Long,
    val targetBitrate: Long,
    val frameWidth: Int,
    val frameHeight: Int,
    val framesPerSecond: Double,
    val qualityLimitationReason: String
) {
/**
 * Uses the inbound layout, with bitrate and limitation lines instead of drop and decoder lines.
 */
override fun toString(): String {
    return """
            Resolution: ${frameWidth}x${frameHeight}
            FPS: $framesPerSecond
            Bytes: $bytesSent
            Bitrate: $targetBitrate
            Limitation: $qualityLimitationReason
        """.trimIndent()
    }
}
