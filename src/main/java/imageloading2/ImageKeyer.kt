/*
 * Gives Coil each Image's own key as its cache key, ignoring request options.
 */
package imageloading2

import coil3.key.Keyer
import coil3.request.Options
import com.belbero.model.images.Image

internal class ImageKeyer : Keyer<Image> {
    fun key(data: Image): String? = data.key

    override fun key(data: Image, options: Options): String? = key(data)
}
