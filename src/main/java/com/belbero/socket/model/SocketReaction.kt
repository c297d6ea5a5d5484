/*
 * Serializable reaction record; the JSON keys user_id and message_id map to camelCase properties.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A plain class rather than a data class, so two instances compare equal only when they are the
 * same object.
 */
@Serializable
class SocketReaction(
    @SerialName("user_id") val userId: Long,
    @SerialName("message_id") val messageId: Long,
    val name: String
)
