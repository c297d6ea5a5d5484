package app.images2

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Movie
import android.graphics.drawable.Drawable
import android.util.Size
import androidx.annotation.RequiresApi
import androidx.core.graphics.drawable.toBitmap
import androidx.exifinterface.media.ExifInterface
import logging.Logger
import app.extensions.android.inSampleSize
import app.extensions.android.isValid
import app.extensions.android.scaleToMax
import logging.LogLevel
import app.phone.isAtLeastPie
import app.phone.isAtLeastQ
import coil3.gif.MovieDrawable
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream

class ImageDecodingHelper : ImageDecoder2 {
    /**
     * The implementation is picked once, on first use, by API level.
     */
    private val decoderLazy = lazy { createDecoder() }
    private val decoder get() = decoderLazy.value

    private fun createDecoder(): ImageDecoder2 {
        return if (isAtLeastPie()) ImageDecodingImplApi28() else ImageDecodingImpl()
    }

    /**
     * Each wrapper logs any Exception from the chosen decoder and turns it into null.
     */
    override suspend fun readSize(file: File): Size? {
        return try {
            decoder.readSize(file)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e)
            null
        }
    }

    override suspend fun drawableToBitmap(drawable: Drawable, dimension: Int): Bitmap? {
        return try {
            decoder.drawableToBitmap(drawable, dimension)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e)
            null
        }
    }

    override suspend fun decodeScaled(file: File, dimension: Int): Bitmap? {
        return try {
            decoder.decodeScaled(file, dimension)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e)
            null
        }
    }

    override suspend fun decodeThumbnail(file: File, dimension: Int): Bitmap? {
        return try {
            decoder.decodeThumbnail(file, dimension)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e)
            null
        }
    }

    override suspend fun isDecodable(file: File): Boolean {
        val animated = try {
            decoder.isDecodable(file)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d(e)
            null
        }
        // A failed check yields null, which counts as not animated.
        return animated == true
    }

    @Suppress("DEPRECATION")
    private class ImageDecodingImpl : ImageDecoder2 {
        fun readImageSize(options: BitmapFactory.Options): Size {
            return Size(options.outWidth, options.outHeight)
        }

        private fun decodeBounds(file: File): Size? {
            val options = BitmapFactory.Options().apply {
                // Only the header is read: decodeFile returns null and fills just outWidth and
                // outHeight.
                inJustDecodeBounds = true
            }

            BitmapFactory.decodeFile(file.absolutePath, options)

            val imageSize = readImageSize(options)

            // An unreadable file leaves outWidth and outHeight at -1; isValid decides whether such
            // a size reaches callers.
            return if (imageSize.isValid) imageSize else null
        }

        private fun decodeScaledBitmap(
            file: File,
            dimension: Int,
            strict: Boolean,
        ): Bitmap? {
            val srcSize = decodeBounds(file) ?: return null
            val sampleSize = srcSize.inSampleSize(dimension)
            // Sampling shrinks the image during decode; createScaledBitmap then brings it to the
            // exact size from scaleToMax.
            val decodedBitmap = decodeSampled(file, sampleSize)
            // strict is true for previews and false for full bitmaps, matching the strict and
            // loose target sizes of the API 28 path.
            val scaledSize = srcSize.scaleToMax(dimension, strict)
            val scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, scaledSize.width, scaledSize.height, true)

            // createScaledBitmap can hand back the same instance when no resize is needed;
            // recycling it then would destroy the returned bitmap.
            if (scaledBitmap != decodedBitmap) {
                decodedBitmap.recycle()
            }

            return scaledBitmap
        }

        private fun decodeSampled(file: File, sampleSize: Int): Bitmap {
            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            return BitmapFactory.decodeFile(file.absolutePath, options)
        }

        override suspend fun readSize(file: File): Size? {
            return if (file.extension == "gif") {
                val movie = Movie.decodeFile(file.absolutePath)
                val movieDrawable = MovieDrawable(movie)

                Size(movieDrawable.intrinsicWidth, movieDrawable.intrinsicHeight)
            } else {
                decodeBounds(file)
            }
        }

        override suspend fun decodeScaled(file: File, dimension: Int): Bitmap? {
            return if (file.extension == "gif") {
                val movie = Movie.decodeFile(file.absolutePath)
                val movieDrawable = MovieDrawable(movie)
                val size = Size(movieDrawable.intrinsicWidth, movieDrawable.intrinsicHeight)
                val scaledSize = size.scaleToMax(dimension, true)
                movieDrawable.toBitmap(scaledSize.width, scaledSize.height)
            } else {
                decodeScaledBitmap(file, dimension, strict = true)
            }
        }

        override suspend fun decodeThumbnail(file: File, dimension: Int): Bitmap? {
            return decodeScaledBitmap(file, dimension, strict = false)
        }

        override suspend fun isDecodable(file: File): Boolean {
            return when (file.extension) {
                "webp" -> withContext(Dispatchers.IO) {
                    // Checks the animation flag of the VP8X chunk in a RIFF/WEBP header
                    FileInputStream(file).use { stream ->
                        val bytes = ByteArray(24)
                        // A short read leaves the remaining bytes zero, which makes the header
                        // comparison below fail and yields false.
                        stream.read(bytes)
                        // ISO_8859_1 maps each byte to exactly one char, so these substring
                        // offsets are byte offsets.
                        val header = String(bytes, Charsets.ISO_8859_1)
                        header.substring(0, 4) == "RIFF"
                            && header.substring(8, 12) == "WEBP"
                            && header.substring(12, 16) == "VP8X"
                            && (bytes[20].toInt() and 0b00000010) == 0b00000010
                    }
                }

                "gif" -> true

                else -> false
            }
        }

        private companion object
    }

    @RequiresApi(28)
    private class ImageDecodingImplApi28 : ImageDecoder2 {
        private val loggerLazy = lazy { Logger("ImageDecoding") }
        private val logger get() = loggerLazy.value

        private class DecodedImageInfo(val size: Size, val animated: Boolean)

        private class ImageDecodeAbortException(
            val info: DecodedImageInfo,
        ) : Exception()

        private suspend fun readImageInfo(source: ImageDecoder.Source): DecodedImageInfo {
            val result = CompletableDeferred<DecodedImageInfo>()

            try {
                // The header listener always throws, so decoding stops once the header is read and
                // no pixels are decoded; the size and animation flag travel out inside
                // ImageDecodeAbortException.
                ImageDecoder.decodeDrawable(source, ::throwImageInfo)
            } catch (e: ImageDecodeAbortException) {
                result.complete(e.info)
            } catch (e: Exception) {
                result.completeExceptionally(e)
            }

            /**
             * Both branches complete the deferred before this point, so await never suspends: it
             * either returns the info or rethrows the decoder's exception.
             */
            return result.await()
        }

        private fun ImageDecoder.ImageInfo.toImageInfo(): DecodedImageInfo {
            return DecodedImageInfo(size, isAnimated)
        }

        private fun throwImageInfo(
            decoder: ImageDecoder,
            info: ImageDecoder.ImageInfo,
            source: ImageDecoder.Source,
        ): Nothing {
            throw ImageDecodeAbortException(info.toImageInfo())
        }

        private fun setTargetSizeLoose(
            targetSize: Int,
            decoder: ImageDecoder,
            info: ImageDecoder.ImageInfo,
            source: ImageDecoder.Source,
        ) {
            val srcSize = info.size
            val destSize = srcSize.scaleToMax(targetSize)
            decoder.setTargetSize(destSize.width, destSize.height)
        }

        private fun setTargetSizeStrict(
            targetSize: Int,
            decoder: ImageDecoder,
            info: ImageDecoder.ImageInfo,
            source: ImageDecoder.Source,
        ) {
            val srcSize = info.size
            val destSize = srcSize.scaleToMax(targetSize, true)
            decoder.setTargetSize(destSize.width, destSize.height)
        }

        private fun rotateByExif(bitmap: Bitmap, file: File): Bitmap {
            // Below API 29 the bitmap is returned as decoded, without reading EXIF.
            if (!isAtLeastQ()) {
                return bitmap
            }

            val rotatedBitmapResult = runCatching {
                val info = ExifInterface(file)

                val height = info.getAttributeInt("ImageLength", bitmap.height)
                val width = info.getAttributeInt("ImageWidth", bitmap.width)
                // Only values 6 and 8 rotate; every other value, including the default 1 when the
                // tag is missing, leaves the bitmap unchanged.
                val angle = when (info.getAttributeInt("Orientation", 1)) {
                    6 -> 90f
                    8 -> 270f
                    else -> 0f
                }

                if (angle == 0f) {
                    // This return leaves rotateByExif itself, not just runCatching, so the
                    // original bitmap is returned and the recycle below is skipped.
                    return bitmap
                }

                // If the bitmap's landscape/portrait shape already differs from the stored EXIF
                // width and height, it is taken as already rotated and left alone.
                if ((width > height) != (bitmap.width > bitmap.height)) {
                    return bitmap
                }

                val matrix = Matrix().apply {
                    postRotate(angle)
                }
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            }

            // On failure the error is logged and the original, unrecycled bitmap is returned.
            val rotatedBitmap = rotatedBitmapResult.fold(
                onSuccess = { it },
                onFailure = {
                    val log = logger
                    val level = LogLevel.ERROR
                    if (log.config.isLoggable(level, log.tag)) {
                        log.writer.log(level, log.tag, "Failed to rotate bitmap", it)
                    }
                    return bitmap
                },
            )

            // Reached only after a rotated copy was created, so the source is no longer needed.
            bitmap.recycle()

            return rotatedBitmap
        }

        override suspend fun readSize(file: File): Size? {
            val decoderSource = ImageDecoder.createSource(file)
            return readImageInfo(decoderSource).size.takeIf { it.isValid }
        }

        /**
         * Decode errors propagate from here; the outer helper turns them into null.
         */
        override suspend fun decodeScaled(file: File, dimension: Int): Bitmap {
            val decodedBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) {
                    decoder,
                    info,
                    source,
                ->
                setTargetSizeStrict(dimension, decoder, info, source)
            }

            val rotatedBitmap = rotateByExif(decodedBitmap, file)

            return rotatedBitmap
        }

        override suspend fun decodeThumbnail(file: File, dimension: Int): Bitmap {
            val decodedBitmap = ImageDecoder.decodeBitmap(ImageDecoder.createSource(file)) {
                    decoder,
                    info,
                    source,
                ->
                setTargetSizeLoose(dimension, decoder, info, source)
            }

            val rotatedBitmap = rotateByExif(decodedBitmap, file)

            return rotatedBitmap
        }

        override suspend fun isDecodable(file: File): Boolean {
            val decoderSource = ImageDecoder.createSource(file)
            return readImageInfo(decoderSource).animated
        }
    }
}
