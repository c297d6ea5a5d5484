/*
 * Serializable NotificationEvent that carries a Chat as its payload.
 */
package com.belbero.socket.model

import com.belbero.model.chat.Chat
import com.belbero.model.user.User
import kotlinx.serialization.Serializable

/**
 * The owner property is private, but the generated serializer still encodes and decodes it, and it
 * may be null.
 */
@Serializable
data class ChatEvent(
    private val owner: User?,
    override val id: String?,
    override val key: EventKey,
    val trackable: Chat
) : NotificationEvent
