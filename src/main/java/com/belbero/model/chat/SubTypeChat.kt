/*
 * Lists the two chat kinds, each serialized under its lowercase name.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SubTypeChat {
    @SerialName("thread") THREAD,
    @SerialName("discussion") DISCUSSION
}
