package fetch

import coil3.decode.DataSource as f_2
import coil3.decode.ImageSource as t_2

/**
 * Holds undecoded data; mimeType may be null, so readers must handle no type.
 */
data class SourceFetchResult(
    val source: t_2,
    val mimeType: String?,
    val dataSource: f_2,
) : FetchResult
