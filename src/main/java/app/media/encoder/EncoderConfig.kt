/*
 * Swaps encoded width and height for quarter-turn rotations. For example, a 1920x1080 config with
 * rotation 90 reports a 1080x1920 display size, while rotations 0 and 180 keep the original order.
 */
package app.media.encoder

import android.util.Size

class EncoderConfig(
    private val width: Int,
    private val height: Int,
    private val rotation: Int,
    val bitrate: Int
) {
    val displayWidth: Int
        get() = if (rotation == 90 || rotation == 270) height else width

    val displayHeight: Int
        get() = if (rotation == 90 || rotation == 270) width else height

    val displaySize: Size
        get() = Size(displayWidth, displayHeight)

}
