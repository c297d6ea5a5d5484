/*
 * Serializable NotificationEvent that carries chat and user ids plus an optional message id.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names, not parameter order, set the encoded field names. If message_id is missing on
 * decode, it takes its default value.
 */
@Serializable
data class ChatUnreadEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("user_id") val userId: Long,
    // -1 when the payload carries no message id
    @SerialName("message_id") private val messageId: Long = -1L
) : NotificationEvent
