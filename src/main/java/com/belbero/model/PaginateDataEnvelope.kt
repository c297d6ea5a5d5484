/*
 * Serializable wrapper that pairs a list of items with pagination details typed by P.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
data class PaginateDataEnvelope<T, P>(
    val data: List<T>,
    val paginate: Paginate<P>
)
