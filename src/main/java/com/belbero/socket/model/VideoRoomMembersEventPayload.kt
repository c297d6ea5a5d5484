/*
 * Serializable payload giving a video room's member count, with snake_case JSON field names.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class VideoRoomMembersEventPayload(
    @SerialName("chat_id")
    public val chatId: Long? = null,
    @SerialName("video_room_id")
    public val roomId: Long,
    @SerialName("current_members_count")
    public val currentMembersCount: Int,
)
