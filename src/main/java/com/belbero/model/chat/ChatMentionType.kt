/*
 * Lists the kinds of entity a mention can point to, each serialized as a lowercase snake_case
 * string.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatMentionType {
    @SerialName("user")
    USER,

    @SerialName("group_tag")
    GROUP_TAG,

    @SerialName("chat")
    CHAT,

    @SerialName("bot")
    BOT,
}
