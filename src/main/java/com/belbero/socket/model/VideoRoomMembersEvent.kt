/*
 * Serializable notification event whose trackable payload gives a video room's current member
 * count.
 */
package com.belbero.socket.model

import kotlinx.serialization.Serializable

@Serializable
public data class VideoRoomMembersEvent(
    override val id: String?,
    override val key: EventKey,
    public val trackable: VideoRoomMembersEventPayload,
) : NotificationEvent
