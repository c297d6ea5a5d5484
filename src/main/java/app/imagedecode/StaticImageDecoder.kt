/*
 * Decodes a still bitmap with Android's ImageDecoder for Coil. The nested factory accepts only
 * ARGB_8888 or HARDWARE requests, builds a decoder source from the fetched source, and passes both
 * that source and the fetched source, as the closeable, to the decoder. decode() holds a permit
 * from the shared semaphore, closes the fetched source when finished, and in the header callback
 * picks a target size plus allocator, memory, color space and alpha settings from the request
 * options.
 */
package app.imagedecode

import android.graphics.Bitmap
import android.graphics.ImageDecoder
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.DecodeUtils
import coil3.decode.Decoder
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.request.allowRgb565
import coil3.request.bitmapConfig
import coil3.request.colorSpace
import coil3.request.maxBitmapSize
import coil3.request.premultipliedAlpha
import coil3.size.Precision
import coil3.util.isHardware
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.math.roundToInt

class StaticImageDecoder(
    private val source: ImageDecoder.Source,
    private val closeable: AutoCloseable?,
    private val options: Options,
    private val parallelismLock: Semaphore,
) : Decoder {
    override suspend fun decode(): DecodeResult {
        // The semaphore limits how many decodes run at once across every decoder sharing it.
        return parallelismLock.withPermit {
            // use closes the fetched source after decoding, also when decoding throws; a null
            // closeable is skipped.
            closeable.use {
                // Written inside the header callback, which runs during decodeBitmap, so it is
                // final by the time DecodeResult is built.
                var isSampled = false
                val bitmap =
                    ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                        val srcWidth = info.size.width
                        val srcHeight = info.size.height
                        val dstSize =
                            DecodeUtils.computeDstSize(
                                srcWidth,
                                srcHeight,
                                options.size,
                                options.scale,
                                options.maxBitmapSize,
                            )
                        val dstWidth = dstSize.first
                        val dstHeight = dstSize.second

                        // Zero or negative source dimensions, or a destination equal to the
                        // source, leave the decoder at full size. Example: a multiplier of 0.25 on
                        // a 4000x3000 source sets a 1000x750 target and marks the result as
                        // sampled.
                        if (srcWidth > 0 && srcHeight > 0 && (srcWidth != dstWidth || srcHeight != dstHeight)) {
                            val scale = DecodeUtils.computeSizeMultiplier(srcWidth, srcHeight, dstWidth, dstHeight, options.scale)
                            isSampled = scale < 1
                            // A multiplier of 1 or more is applied only when the request asks for
                            // exact precision; otherwise the image keeps its own size.
                            if (isSampled || options.precision == Precision.EXACT) {
                                decoder.setTargetSize(
                                    (scale * srcWidth).roundToInt(),
                                    (scale * srcHeight).roundToInt(),
                                )
                            }
                        }

                        decoder.configureDecoder()
                    }

                DecodeResult(
                    image = bitmap.asImage(),
                    isSampled = isSampled,
                )
            }
        }
    }

    private fun ImageDecoder.configureDecoder() {
        // Returning true yields a partially decoded image instead of failing on incomplete data.
        setOnPartialImageListener {
            true
        }
        allocator =
            if (options.bitmapConfig.isHardware) {
                ImageDecoder.ALLOCATOR_HARDWARE
            } else {
                ImageDecoder.ALLOCATOR_SOFTWARE
            }
        // allowRgb565 maps to the low-RAM policy, which lets the decoder choose a smaller pixel
        // format.
        memorySizePolicy =
            if (options.allowRgb565) {
                ImageDecoder.MEMORY_POLICY_LOW_RAM
            } else {
                ImageDecoder.MEMORY_POLICY_DEFAULT
            }
        if (options.colorSpace != null) {
            setTargetColorSpace(options.colorSpace)
        }
        isUnpremultipliedRequired = !options.premultipliedAlpha
    }

    /**
     * Shares one semaphore with every decoder it creates.
     */
    class StaticImageDecoderFactory(
        private val parallelismLock: Semaphore,
    ) : Decoder.Factory {
        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            // Returning null declines the request so that another decoder can handle other bitmap
            // configs.
            if (!isSupported(options)) {
                return null
            }
            // animated is false, so a heap ByteBuffer is accepted on any API level; a null source
            // also declines the request.
            return result.source.createImageSource(options, animated = false)
                ?.let { source -> StaticImageDecoder(source, result.source, options, parallelismLock) }
        }

        private fun isSupported(options: Options): Boolean {
            return options.bitmapConfig == Bitmap.Config.ARGB_8888 || options.bitmapConfig == Bitmap.Config.HARDWARE
        }
    }
}
