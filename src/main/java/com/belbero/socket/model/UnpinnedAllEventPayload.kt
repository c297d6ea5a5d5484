/*
 * Serializable payload mapping the JSON fields message_ids and chat_id onto Kotlin properties.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UnpinnedAllEventPayload(
    @SerialName("message_ids")
    val messageIds: List<Long>,
    @SerialName("chat_id")
    val chatId: Long,
)
