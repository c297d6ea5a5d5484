package fetch

import E4.f_2
import E4.t_2

/**
 * Holds undecoded data; mimeType may be null, so readers must handle no type.
 */
data class SourceFetchResult(
    val source: t_2,
    val mimeType: String?,
    val dataSource: f_2,
) : FetchResult
