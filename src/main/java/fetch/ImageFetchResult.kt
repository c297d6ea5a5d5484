package fetch

import coil3.Image as o_2
import coil3.decode.DataSource as f_2

/**
 * Holds an image instead of raw bytes; isSampled tells whether it came from rasterizing.
 */
data class ImageFetchResult(
    val image: o_2,
    val isSampled: Boolean,
    val dataSource: f_2
) : FetchResult
