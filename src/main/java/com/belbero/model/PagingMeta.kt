/*
 * Paging metadata read from the snake_case JSON keys next_page and previous_page, plus a total.
 */
package com.belbero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both page links fall back to null when their keys are missing, while total has no default and
 * must be present.
 */
@Serializable
class PagingMeta(
    @JvmField
    @SerialName("next_page")
    val nextPage: String? = null,
    @JvmField
    @SerialName("previous_page")
    val previousPage: String? = null,
    @JvmField
    val total: Int
)
