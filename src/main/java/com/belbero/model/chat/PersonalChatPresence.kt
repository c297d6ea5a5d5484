/*
 * Pairs a user id, read from JSON "id", with a chat id that may be null.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class PersonalChatPresence(
    @SerialName("id")
    val userId: Long,
    @SerialName("chat_id")
    val chatId: Long?
)
