package app.image.svg

import app.imagedecode.CacheEntry
import app.imagedecode.DecodeResult
import app.imagedecode.DecodeSize
import app.imagedecode.Decoder
import app.request.Options
import app.request.sizeResolver
import app.size.ProcessingOptions
import app.svg.SvgRenderTargets
import app.svg.getDensity
import app.util.ceilToInt
import fetch.SourceFetchResult
import imageloading.ImageLoader
import imageloading.render
import imageloading.scaleForDensity
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runInterruptible

class SvgDecoder(
    private val source: CacheEntry,
    private val options: Options,
    private val useViewBoundsAsIntrinsicSize: Boolean,
    private val renderToBitmap: Boolean,
    private val scaleToDensity: Boolean,
) : Decoder {

    /**
     * Parsing and rendering block, so they run interruptibly: cancelling the coroutine interrupts
     * the working thread.
     */
    override suspend fun decode(): DecodeResult = runInterruptible(EmptyCoroutineContext) {
        decodeSvg()
    }

    private fun decodeSvg(): DecodeResult {
        // The source is closed as soon as parsing ends; only the parsed render target is used
        // afterwards.
        val renderTarget = source.source().use {
            SvgRenderTargets.create(it)
        }

        val viewBox = renderTarget.getViewBox()

        var width: Float
        var height: Float

        if (useViewBoundsAsIntrinsicSize && viewBox != null) {
            // Indices 2 and 3 are taken as the right and bottom edges, so a view box of {10, 10,
            // 110, 60} gives 100 x 50.
            width = viewBox[2] - viewBox[0]
            height = viewBox[3] - viewBox[1]
        } else {
            width = renderTarget.width
            height = renderTarget.height
        }

        if (scaleToDensity && ProcessingOptions.shouldScale(options.scale)) {
            val density = options.context.getDensity()
            // A non-positive side counts as unknown and stays unscaled, so the 512 fallback below
            // still applies to it.
            if (width > 0) {
                width *= density
            }
            if (height > 0) {
                height *= density
            }
        }

        // Unknown dimensions fall back to 512 pixels.
        val viewSize = DecodeSize.calculateSize(
            width = if (width > 0) width.ceilToInt() else 512,
            height = if (height > 0) height.ceilToInt() else 512,
            scale = options.scale,
            precision = options.precision,
            sizeResolver = options.sizeResolver,
        )

        var renderWidth = viewSize.width
        var renderHeight = viewSize.height

        // Both sides get the same factor, so the intrinsic aspect ratio is kept; toInt truncates
        // any fraction.
        if (width > 0 && height > 0) {
            val scale = DecodeSize.computeScale(
                inWidth = width,
                inHeight = height,
                outWidth = renderWidth,
                outHeight = renderHeight,
                precision = options.precision,
            )
            renderWidth = (scale * width).toInt()
            renderHeight = (scale * height).toInt()

            // Only a document without a view box gets one; an existing view box is left as it is.
            if (viewBox == null) {
                renderTarget.setViewBox(floatArrayOf(0f, 0f, width, height))
            }
        }

        renderTarget.setTitle("100%")
        renderTarget.setDescription("100%")

        renderTarget.loadStyleSheet(options)

        val image = renderTarget.createRenderer(renderWidth, renderHeight)
        val result = if (renderToBitmap) {
            image.render().scaleForDensity()
        } else {
            image
        }
        // Only a rasterized result is reported as sampled.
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
            // Returning null leaves the result to the other decoder factories.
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
            // The sniff covers sources whose MIME type is missing or different.
            return result.mimeType == "image/svg+xml" ||
                DecodeSize.isSvg(result.source.source())
        }
    }
}
