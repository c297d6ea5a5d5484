/*
 * Parameters for one page of a tag's members, compared by value.
 */
package garsator

internal data class GarsaTorParameters(
    val tagId: Long,
    val pageSize: Int,
    val cursor: Long?,
)
