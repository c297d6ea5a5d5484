/*
 * Fetch result carrying an undecoded source, its mime type if known, and its origin.
 */
package fetch

import coil3.decode.DataSource
import coil3.decode.ImageSource

data class SourceFetchResult(
    val source: ImageSource,
    val mimeType: String?,
    val dataSource: DataSource,
) : FetchResult
