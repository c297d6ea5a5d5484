/*
 * Enumerates the three attachment kinds, each serialized as its lowercase SerialName, not its
 * constant name.
 */
package com.belbero.model.attachment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AttachType {
    @SerialName("image") IMAGE,

    @SerialName("file") FILE,

    @SerialName("audio") AUDIO,
}
