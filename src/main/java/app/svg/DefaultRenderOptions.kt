package app.svg

import app.image.svg.SvgDecoderFactory
import decoding.RenderDefaults

class DefaultRenderOptions : RenderDefaults {
    /**
     * The getter builds a new factory on every read.
     */
    override val defaultOptions: SvgDecoderFactory
        get() = SvgDecoderFactory()
}
