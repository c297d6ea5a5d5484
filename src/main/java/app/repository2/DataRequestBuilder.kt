package app.repository2

import com.belbero.model.tag.TagPropertyId

/**
 * One request for the tags of a custom property: by ids (or a single id), or a page that leaves out
 * [excludedIds], filtered by [query]. Equal requests are the same data point key.
 */
data class DataRequestBuilder(
    val propertyId: TagPropertyId,
    val ids: List<Long> = emptyList(),
    val query: String? = null,
    val id: Long = -1L,
    val excludedIds: List<Long> = emptyList(),
    // An id lookup asks for as many tags as it names.
    val limit: Int = maxOf(ids.size, 1),
    val cursorId: Long? = null,
)
