/*
 * Maps an Image model to its uri so Coil fetches that URI.
 */
package imageloading2

import android.net.Uri
import coil3.map.Mapper
import coil3.request.Options
import com.belbero.model.images.Image

internal class ImageUriMapper : Mapper<Image, Uri> {
    override fun map(data: Image, options: Options): Uri? = data.uri
}
