/*
 * Converts T into V; implementations return null for inputs they reject.
 */
package app.image.decode

import coil3.request.Options

interface Decoder2<T : Any, out V : Any> {

    fun decode(data: T, options: Options): V?

}
