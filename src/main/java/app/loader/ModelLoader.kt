package app.loader

import R4.u_2

/**
 * Turns a model of type T into a V, with options passed to each call.
 */
interface ModelLoader<T : Any, out V> {

    fun load(data: T, options: u_2): V
}
