/*
 * Serializable button-click event: action and uuid use the JSON keys "data" and "button_uuid", and
 * type defaults to "button".
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ButtonClick(
    @SerialName("data") val action: String,
    @SerialName("button_uuid") val uuid: String,
    val type: String = "button"
)
