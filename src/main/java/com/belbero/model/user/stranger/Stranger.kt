/*
 * Serializable user id paired with a stranger flag read from the JSON key is_stranger.
 */
package com.belbero.model.user.stranger

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Stranger(
    val id: Long,
    @SerialName("is_stranger") val isStranger: Boolean,
)
