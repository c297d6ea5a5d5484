/*
 * Fetch result carrying an already decoded image, whether it was sampled, and where it came from.
 */
package fetch

import coil3.Image
import coil3.decode.DataSource

data class ImageFetchResult(
    val image: Image,
    val isSampled: Boolean,
    val dataSource: DataSource
) : FetchResult
