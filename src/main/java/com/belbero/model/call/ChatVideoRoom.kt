/*
 * Serializable link between a chat ID and a video room ID.
 */
package com.belbero.model.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatVideoRoom(
    @SerialName("chat_id") val chatId: Long,
    @SerialName("video_room_id") val roomId: Long,
)
