/*
 * Serializable notification event whose trackable payload is a ChatVideoRoom.
 */
package com.belbero.socket.model

import com.belbero.model.call.ChatVideoRoom
import kotlinx.serialization.Serializable

@Serializable
public data class VideoRoomEvent(
    override val id: String?,
    override val key: EventKey,
    public val trackable: ChatVideoRoom,
) : NotificationEvent
