/*
 * Serializable message button with a label, an optional link URL, and an optional action payload
 * stored under the JSON key "data".
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Button(
    val text: String,
    val url: String? = null,
    @SerialName("data") val action: String? = null
)
