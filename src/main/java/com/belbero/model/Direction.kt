/*
 * Serializes three direction values as the lowercase strings early, later and around.
 */
package com.belbero.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Direction {
    @SerialName("early")
    EARLY,

    @SerialName("later")
    LATER,

    @SerialName("around")
    AROUND,
}
