/*
 * Serializable mention kinds, each encoded under the lowercase name given by its SerialName.
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MarkupMentionType {
    @SerialName("user")
    USER,

    @SerialName("group")
    GROUP,

    @SerialName("chat")
    CHAT,

    @SerialName("here")
    HERE,

    @SerialName("all")
    ALL,

    /**
     * Without a SerialName, UNKNOWN is encoded under its own constant name.
     */
    UNKNOWN,
}
