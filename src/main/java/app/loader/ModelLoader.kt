/*
 * Converts image model data of type T into a value V, given Coil request options.
 */
package app.loader

import coil3.request.Options

interface ModelLoader<T : Any, out V> {

    fun load(data: T, options: Options): V
}
