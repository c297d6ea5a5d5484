package com.belbero.draft

import kotlinx.serialization.Serializable

/**
 * Single draft response wrapper
 *
 * @property data The draft data
 */
@Serializable
data class SingleDraftResponse(
    val data: Draft,
)
