/*
 * Typing payload identifying chat, room and user; unlike the other events shown, it does not
 * implement NotificationEvent.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserTypingEvent(
    @SerialName("chat_id")
    val chatId: Long,
    val roomName: String,
    val user: Long,
    @SerialName("user_name")
    val userName: String
)
