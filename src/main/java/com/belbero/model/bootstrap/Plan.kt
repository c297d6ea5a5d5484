/*
 * Holds a plan decoded by kotlinx.serialization, mapping the JSON keys "default" and
 * "additional_license_price" to properties; absent fields take their defaults.
 */
package com.belbero.model.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Plan(val id: Long,
           val name: String = "",
           val description: String? = null,
           @SerialName("default") val default: Boolean = false,
           @SerialName("additional_license_price") val additionalLicensePrice: Int = 0,
           val subtype: String? = null
) {

    companion object {

        /**
         * Shared instance with id -1 and every other field at its default.
         */
        val empty = Plan(-1)
    }
}
