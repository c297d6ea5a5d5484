/*
 * Stand-in for the video-compressor library (package videocompressor), with only what
 * app.video.VideoProcessor calls. There is no video codec here (Android's MediaCodec does not run on
 * this machine), so it re-encodes nothing: compress reads the source's metadata (bitrate, display
 * size) with MediaMetadataRetriever, asks configure for options, and writes no target file. Options
 * that ask for re-encoding get a Failure naming why; none needed is a Success with no output.
 * VideoProcessor then uploads the original.
 */
package videocompressor

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Size
import com.belbero.videocompressor.CompressionException
import compression.CompressionOptions
import java.io.File

sealed interface CompressionResult {
    data object Success : CompressionResult
    class Failure(val exception: Throwable) : CompressionResult
}

/** What compress read of the source: its bitrate (bits per second) and its size as shown (rotation applied). */
class VideoMetadata(val bitrate: Int, val displaySize: Size)

object VideoCompressor {

    fun compress(
        context: Context,
        source: File,
        target: File,
        configure: (VideoCompressor, VideoMetadata) -> CompressionOptions?,
    ): CompressionResult {
        val metadata = try {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(source.absolutePath)
                    fun read(key: Int) = extractMetadata(key)?.toIntOrNull() ?: 0
                    val width = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                    val height = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                    val rotated = read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0
                    VideoMetadata(read(MediaMetadataRetriever.METADATA_KEY_BITRATE), if (rotated) Size(height, width) else Size(width, height))
                } finally {
                    release()
                }
            }
        } catch (e: RuntimeException) {
            return CompressionResult.Failure(CompressionException("Can't read the metadata of ${source.name}", e))
        }
        val options = configure(this, metadata) ?: return CompressionResult.Success
        return CompressionResult.Failure(CompressionException(
            "No video encoder here to make ${target.name} at ${options.size} and ${options.bitrate} bit/s", null))
    }
}
