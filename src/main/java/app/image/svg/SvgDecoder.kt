/*
 * Decodes SVG sources for the Coil image loader into a bitmap or a vector image sized for the
 * request. The factory selects SVG results by MIME type or by sniffing the content, and it passes
 * its three flags to each decoder. decode parses the document and derives an intrinsic width and
 * height. It then fits that size to the requested size and the bitmap limit, loads the request's
 * style sheet and renders.
 */
package app.image.svg

import app.svg.create
import app.svg.getDensity
import coil3.ImageLoader
import coil3.asImage
import coil3.decode.DecodeResult
import coil3.decode.DecodeUtils
import coil3.decode.Decoder
import coil3.decode.ImageSource
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import coil3.request.maxBitmapSize
import coil3.size.isOriginal
import coil3.toBitmap
import kotlin.math.roundToInt
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runInterruptible

class SvgDecoder(
    private val source: ImageSource,
    private val options: Options,
    private val useViewBoundsAsIntrinsicSize: Boolean,
    private val renderToBitmap: Boolean,
    private val scaleToDensity: Boolean,
) : Decoder {

    /**
     * runInterruptible lets coroutine cancellation interrupt the blocking parse and render.
     */
    override suspend fun decode(): DecodeResult = runInterruptible(EmptyCoroutineContext) {
        decodeSvg()
    }

    private fun decodeSvg(): DecodeResult {
        // use closes the source after parsing, even when create throws.
        val renderTarget = source.source().use {
            create(it)
        }

        val viewBox = renderTarget.getViewBox()

        var width: Float
        var height: Float

        // The array is read as two corner coordinates, so a viewBox of [0, 0, 24, 24] gives a size
        // of 24 by 24.
        if (useViewBoundsAsIntrinsicSize && viewBox != null) {
            width = viewBox[2] - viewBox[0]
            height = viewBox[3] - viewBox[1]
        } else {
            width = renderTarget.getWidth()
            height = renderTarget.getHeight()
        }

        // Applies only at original size: with density 2.0, a 24 by 24 SVG becomes 48 by 48, and
        // non-positive sizes stay unchanged.
        if (scaleToDensity && options.size.isOriginal) {
            val density = options.context.getDensity()
            if (width > 0) {
                width *= density
            }
            if (height > 0) {
                height *= density
            }
        }

        // Unknown dimensions fall back to 512 pixels.
        val viewSize = DecodeUtils.computeDstSize(
            srcWidth = if (width > 0) width.roundToInt() else 512,
            srcHeight = if (height > 0) height.roundToInt() else 512,
            targetSize = options.size,
            scale = options.scale,
            maxSize = options.maxBitmapSize,
        )

        var renderWidth = viewSize.first
        var renderHeight = viewSize.second

        // When both sizes are known, the fitted size is replaced by the source size times one
        // multiplier, which keeps the aspect ratio; under Fit, a 48 by 24 source fitted to 100 by
        // 100 gives a multiplier of about 2.08, so 100 by 50 after truncation.
        if (width > 0 && height > 0) {
            val scale = DecodeUtils.computeSizeMultiplier(
                srcWidth = width,
                srcHeight = height,
                dstWidth = renderWidth.toFloat(),
                dstHeight = renderHeight.toFloat(),
                scale = options.scale,
            )
            renderWidth = (scale * width).toInt()
            renderHeight = (scale * height).toInt()

            // Without a viewBox, one is set that covers the intrinsic size.
            if (viewBox == null) {
                renderTarget.setViewBox(floatArrayOf(0f, 0f, width, height))
            }
        }

        renderTarget.setTitle("100%")
        renderTarget.setDescription("100%")

        renderTarget.loadStyleSheet(options)

        val image = renderTarget.createRenderer(renderWidth, renderHeight)
        val result = if (renderToBitmap) {
            image.toBitmap().asImage()
        } else {
            image
        }
        // Only rasterized bitmap output is reported as sampled.
        return DecodeResult(result, isSampled = renderToBitmap)
    }

    class SvgDecoderFactory(
        private val useViewBoundsAsIntrinsicSize: Boolean = true,
        private val renderToBitmap: Boolean = true,
        private val scaleToDensity: Boolean = false,
    ) : Decoder.Factory {

        override fun create(
            result: SourceFetchResult,
            options: Options,
            imageLoader: ImageLoader,
        ): Decoder? {
            // Returning null lets Coil try its other decoder factories.
            if (!isSvgResult(result)) return null
            return SvgDecoder(
                source = result.source,
                options = options,
                useViewBoundsAsIntrinsicSize = useViewBoundsAsIntrinsicSize,
                renderToBitmap = renderToBitmap,
                scaleToDensity = scaleToDensity,
            )
        }

        private fun isSvgResult(result: SourceFetchResult): Boolean {
            // Sniffing requires a leading '<' and an "<svg" tag within the first 1024 bytes.
            return result.mimeType == "image/svg+xml" ||
                DecodeUtils.isSvg(result.source.source())
        }
    }
}
