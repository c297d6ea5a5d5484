/*
 * Holds the inputs of one search request: type ALL, empty query, five results, no cursor and no
 * extra parameters unless set.
 */
package repository.search

import com.belbero.model.search.SearchType

data class SearchParameters(
    val type: SearchType = SearchType.ALL,
    val query: String = "",
    val limit: Int = 5,
    val cursor: String? = null,
    val additionalParams: Map<String, Any> = emptyMap(),
)
