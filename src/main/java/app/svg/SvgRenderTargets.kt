/*
 * Parses an SVG document from the source stream and wraps it as a RenderTarget.
 */
package app.svg

import okio.BufferedSource
import com.caverock.androidsvg.SVG

fun create(source: BufferedSource): RenderTarget {
    return SvgRenderTarget(SVG.getFromInputStream(source.inputStream()))
}
