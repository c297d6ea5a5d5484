/*
 * Serializable NotificationEvent that carries a user id and a chat id.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two ids are serialized as user_id and chat_id, and id may be null.
 */
@Serializable
data class ChatReadEvent(
    @SerialName("user_id") val userId: Long,
    @SerialName("chat_id") val chatId: Long,
    override val id: String?,
    override val key: EventKey
) : NotificationEvent
