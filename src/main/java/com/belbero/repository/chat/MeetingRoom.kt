/*
 * Serializable wrapper around a meeting room URL, stored under a fixed serial name.
 */
package com.belbero.repository.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.belbero.repository.chat.ChatRepository.meetingRoomUrl.MeetingRoom")
class MeetingRoom internal constructor(
    val url: String,
)
