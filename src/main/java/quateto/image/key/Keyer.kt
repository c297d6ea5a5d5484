package quateto.image.key

import coil3.request.Options

/**
 * Converts images into a string [key] to be used as a memory and disk cache key.
 */
internal fun interface Keyer<T : Any> {

    /** Converts [data] into a [String]. Return `null` to ignore this data. */
    public fun key(data: T, options: Options): String?
}
