/*
 * Implements FileStore for videos. uploadFile makes a small JPEG preview from the video's first
 * frame and also encodes that frame with encodeElsaTro. resolveFile writes a compressed MP4 and
 * reports it only if the output file exists. Both methods place their new files in the source
 * file's directory, with names from uniqueFile. Compression runs behind an instance-wide
 * semaphore, so at most two compressions run at once on one instance.
 */
package app.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Size
import compression.CompressionOptions
import compression.CompressionStrategy
import app.extensions.android.maxDimension
import app.extensions.android.scaleToMax
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import logging.lazyLogger
import app.phone.uniqueFile
import app.storage.FileStore
import elsatro.encodeElsaTro
import videocompressor.CompressionResult
import videocompressor.VideoCompressor

class VideoProcessor(private val context: Context) : FileStore {
    private val logger by lazyLogger(this, "VideoProcessor")

    /**
     * Shared by every resolveFile call on this instance; callers beyond the second suspend until a
     * permit frees.
     */
    private val semaphore = Semaphore(2)

    private val Bitmap.size: Size
        get() = Size(width, height)

    override suspend fun uploadFile(file: File): Pair<File?, String?> = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        val bitmap = try {
            retriever.setDataSource(file.absolutePath)
            // Takes the sync frame closest to time 0; a null result is handled below rather than
            // thrown.
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws; that
            // exception still propagates to the caller.
            retriever.release()
        }
        if (bitmap == null) {
            logger.e { "Failed to retrieve the first frame" }
            return@withContext null to null
        }

        // The target size comes from scaleToMax with a limit of 100; the bitmap scaling then runs
        // on the Default dispatcher as CPU work.
        val size = bitmap.size.scaleToMax(100, true)
        val scaledBitmap = withContext(Dispatchers.Default) {
            Bitmap.createScaledBitmap(bitmap, size.width, size.height, true)
        }

        val previewFilePath = uniqueFile(file.parentFile, file.nameWithoutExtension + "_preview.jpg")
        // The preview is written as JPEG at quality 80.
        FileOutputStream(previewFilePath).use { out ->
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        }
        val previewCompressedHash = withContext(Dispatchers.Default) {
            scaledBitmap.encodeElsaTro()
        }
        // Recycled only after both the JPEG write and the encoding, since each reads the scaled
        // bitmap.
        scaledBitmap.recycle()

        // Returns (preview file, encoded string); a missing first frame instead yields (null,
        // null).
        previewFilePath to previewCompressedHash
    }

    override suspend fun resolveFile(file: File): File? {
        val compressedFile = uniqueFile(file.parentFile, file.nameWithoutExtension + "_compressed.mp4")
        val result = semaphore.withPermit {
            // The lambda returns options only when a limit is exceeded, otherwise null. For
            // example, a 4,000,000 bps 1920x1080 video gets a size scaled to a 1280 maximum and a
            // bitrate of 2,500,000. A 1,000,000 bps 1280x720 video gets null.
            VideoCompressor.compress(context, file, compressedFile) { compressor, metadata ->
                val recommendedBitrate = 2_500_000
                val recommendedSize = 1280

                val config = if (metadata.bitrate > recommendedBitrate || metadata.displaySize.maxDimension > recommendedSize) {
                    CompressionOptions.Builder()
                        .setSize(metadata.displaySize.scaleToMax(recommendedSize))
                        .setBitrate(minOf(recommendedBitrate, metadata.bitrate))
                        .setStrategy(CompressionStrategy.TRY_ALL)
                        .build()
                } else null

                config
            }
        }

        // A failure is only logged; the return value depends solely on whether the output file
        // exists.
        if (result is CompressionResult.Failure) {
            logger.e(result.exception) { "Failed to compress video" }
        }

        return if (compressedFile.exists()) compressedFile else null
    }

    companion object
}
