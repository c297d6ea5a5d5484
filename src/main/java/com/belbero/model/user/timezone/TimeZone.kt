/*
 * Serializable time zone whose id is read from the JSON key code, plus a label; the companion
 * holds a zone identifier as a plain string.
 */
package com.belbero.model.user.timezone

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TimeZone(
    @SerialName("code") val id: String,
    val label: String,
) {
    companion object {
        const val Moscow = "Europe/Moscow"
    }
}
