/*
 * Serializable wrapper that pairs a payload of any type with PagingMeta paging information.
 */
package com.belbero.model

import kotlinx.serialization.Serializable

@Serializable
class PagingDataEnvelope<T>(
    val data: T,
    val meta: PagingMeta
)
