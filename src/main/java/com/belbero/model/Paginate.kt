/*
 * Next and previous page values come from snake_case keys and are null when absent; total defaults
 * to -1.
 */
package com.belbero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Paginate<T>(
    @SerialName("next_page")
    val nextPage: T? = null,
    @SerialName("previous_page")
    val previousPage: T? = null,
    val total: Int = -1,
)
