/*
 * Serializable notification event reporting which user is typing in which chat.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * id defaults to null, so decoding accepts JSON without it; the user key holds the numeric user
 * id.
 */
@Serializable
data class TypingEvent(
    override val id: String? = null,
    override val key: EventKey,
    @SerialName("user") val userId: Long,
    @SerialName("user_name") val userName: String,
    @SerialName("chat_id") val chatId: Long,
) : NotificationEvent
