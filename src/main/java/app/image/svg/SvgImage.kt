/*
 * Wraps a parsed AndroidSVG document as a shareable Coil Image that redraws the vector onto each
 * canvas, reporting a fixed 2048-byte size.
 */
package app.image.svg

import android.graphics.Canvas
import com.caverock.androidsvg.RenderOptions
import com.caverock.androidsvg.SVG
import coil3.Image

internal class SvgImage(
    private val svg: SVG,
    private val renderOptions: RenderOptions?,
    override val width: Int,
    override val height: Int,
) : Image {

    override val size: Long get() = 2048L

    override fun draw(canvas: Canvas) {
        svg.renderToCanvas(canvas, renderOptions)
    }

    override val shareable: Boolean get() = true
}
