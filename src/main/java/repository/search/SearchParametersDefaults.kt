/*
 * A USER search limited to two results, shared by canStartPersonalChats and clearCache.
 */
package repository.search

import com.belbero.model.search.SearchType

val defaultParameters = SearchParameters(
    limit = 2,
    type = SearchType.USER,
)
