package app.svg

import app.image.svg.SvgDecoder.SvgDecoderFactory
import coil3.util.DecoderServiceLoaderTarget

class DefaultRenderOptions : DecoderServiceLoaderTarget {
    /**
     * Builds a new factory on every call.
     */
    override fun factory(): SvgDecoderFactory = SvgDecoderFactory()
}
