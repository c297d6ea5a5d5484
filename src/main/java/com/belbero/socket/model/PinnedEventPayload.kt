package com.belbero.socket.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Decodes a pinned event's trackable object from snake_case keys; created_at may be absent and
 * then falls back to null.
 */
@Serializable
internal data class PinnedEventPayload(
    @SerialName("message_id")
    val messageId: Long,
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime? = null
)
