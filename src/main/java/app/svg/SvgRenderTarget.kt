/*
 * Adapts an AndroidSVG document to RenderTarget. Call loadStyleSheet before createRenderer,
 * because the CSS from the request options is stored in a field that is read when the image is
 * created. View boxes go in and out as left, top, right, bottom arrays.
 */
package app.svg

import app.image.svg.SvgImage
import app.image.svg.css
import com.caverock.androidsvg.SVG
import com.caverock.androidsvg.RenderOptions
import coil3.Image
import coil3.request.Options

internal class SvgRenderTarget(
    private val svg: SVG
) : RenderTarget {

    private var styleSheet: RenderOptions? = null

    /**
     * The value is applied as the document width.
     */
    override fun setTitle(value: String) = svg.setDocumentWidth(value)

    override fun loadStyleSheet(options: Options) {
        val css = options.css
        // Without CSS, any stylesheet loaded earlier is kept.
        if (css != null) {
            styleSheet = RenderOptions().apply { css(css) }
        }
    }

    /**
     * The value is applied as the document height.
     */
    override fun setDescription(value: String) = svg.setDocumentHeight(value)

    override fun setViewBox(value: FloatArray) {
        // Needs at least four values. Corners become origin plus size, so 10, 20, 110, 70 gives
        // origin 10,20 and size 100 by 50.
        val (x1, y1, x2, y2) = value
        svg.setDocumentViewBox(x1, y1, x2 - x1, y2 - y1)
    }

    override fun getViewBox(): FloatArray? = svg.documentViewBox?.run {
        floatArrayOf(left, top, right, bottom)
    }

    override fun createRenderer(width: Int, height: Int): Image {
        return SvgImage(svg, styleSheet, width, height)
    }

    override fun getHeight(): Float = svg.documentHeight

    override fun getWidth(): Float = svg.documentWidth
}
