package app.image.decode

import u4.l_2

interface Decoder2<T : Any, out V : Any> {

    /**
     * Implementations return null when they cannot handle the given data.
     */
    fun decode(data: T, options: l_2): V?

}
