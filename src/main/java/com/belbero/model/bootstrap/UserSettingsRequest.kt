/*
 * Request payload that carries mixed string and list setting entries under the user_settings key.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserSettingsRequest(
    @JvmField
    @SerialName("user_settings")
    val settings: List<UserSettingsBody>
)
