/*
 * Serializable two-value enum whose constants read and write as the given lowercase strings.
 */
package com.belbero.model.company

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ClientEditSetting {
    @SerialName("owners_admins_managers")
    OWNERS_ADMINS_MANAGERS,

    @SerialName("all")
    ALL
}
