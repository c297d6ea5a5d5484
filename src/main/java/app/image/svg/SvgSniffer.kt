package app.image.svg

import coil3.decode.DecodeUtils
import app.svg.indexOf
import okio.BufferedSource
import okio.ByteString.Companion.encodeUtf8

private val svgTag = "<svg".encodeUtf8()
private val openAngle = "<".encodeUtf8()

// The source must start with '<' and contain an <svg tag within its first 1024 bytes.
fun DecodeUtils.isSvg(source: BufferedSource): Boolean {
    // rangeEquals only peeks, so this check consumes no bytes and the decoder can still read the
    // source from its start.
    return source.rangeEquals(0L, openAngle) && source.indexOf(svgTag, 0L, 1024L) != -1L
}
