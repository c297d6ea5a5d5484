/*
 * Parses a receipt in which a missing licenses_available count is treated as unlimited.
 */
package com.belbero.model.receipt

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Receipt(
    @SerialName("licenses_available") val availableLicenses: Int? = null
) {

    fun availableLicenses(): Int {
        // Null becomes Int.MAX_VALUE.
        return availableLicenses ?: Int.MAX_VALUE
    }

}
