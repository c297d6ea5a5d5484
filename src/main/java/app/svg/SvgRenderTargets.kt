package app.svg

import okio.BufferedSource as g_2
import com.caverock.androidsvg.SVG

fun create(source: g_2): RenderTarget {
    // The whole stream is parsed here; parse failures reach the caller.
    return SvgRenderTarget(SVG.getFromInputStream(source.inputStream()))
}
