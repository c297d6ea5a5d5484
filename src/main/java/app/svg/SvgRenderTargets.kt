package app.svg

import Gj.g_2
import com.caverock.androidsvg.SVG

fun create(source: g_2): RenderTarget {
    // The whole stream is parsed here; parse failures reach the caller.
    return SvgRenderTarget(SVG.getFromInputStream(source.x()))
}
