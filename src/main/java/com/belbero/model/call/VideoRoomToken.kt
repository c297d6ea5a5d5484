package com.belbero.model.call

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Access to a chat's video room (POST chats/{id}/video_rooms): the room id and the token the call
 * service joins it with.
 */
@Serializable
data class VideoRoomToken(
    @SerialName("video_room_id") val roomId: Long,
    @SerialName("token") val token: String,
)
