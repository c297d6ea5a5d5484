/*
 * Wraps the required next_page string from a search response's pagination object.
 */
package com.belbero.model.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class SearchPagination(
    @SerialName("next_page") val nextPage: String
)
