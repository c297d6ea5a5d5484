/*
 * Bundles a folder id, an optional cursor and a page size.
 */
package melvezo

data class MelveZoArgs(
    val folderId: Long,
    val cursor: String?,
    val pageSize: Int,
)
