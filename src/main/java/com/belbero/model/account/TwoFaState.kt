/*
 * Serializable three-state enum whose constants are encoded as the lowercase names inactive,
 * active and unavailable.
 */
package com.belbero.model.account

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TwoFaState {
    @SerialName("inactive")
    INACTIVE,
    @SerialName("active")
    ACTIVE,
    @SerialName("unavailable")
    UNAVAILABLE
}
