/*
 * Describes a parsed vector document. Its size, view box and text fields can be read or set, and
 * it produces a coil Image at a given pixel size.
 */
package app.svg

import coil3.Image
import coil3.request.Options

interface RenderTarget {

    fun getWidth(): Float

    fun getHeight(): Float

    fun getViewBox(): FloatArray?

    fun setTitle(value: String)

    fun setDescription(value: String)

    fun setViewBox(value: FloatArray)

    fun loadStyleSheet(options: Options)

    fun createRenderer(width: Int, height: Int): Image
}
