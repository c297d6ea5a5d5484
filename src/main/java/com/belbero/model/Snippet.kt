/*
 * Serializable record pairing an id with text that defaults to empty when missing.
 */
package com.belbero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Snippet(
    @SerialName("id") val id: Long,
    @SerialName("snippet") val snippet: String = ""
)
