/*
 * Parent entity kinds, written in JSON as the lowercase names "thread" and "discussion".
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ParentEntityType {
    @SerialName("thread")
    THREAD,
    @SerialName("discussion")
    DISCUSSION,
}
