/*
 * Serializable pin state for one chat, with properties mapped to snake_case keys.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pinsCount defaults to 0 and latestPinnedMessageId to null, so both may be absent when decoding.
 */
@Serializable
@Suppress("PropertyName")
data class ChatToPin(
    @SerialName("chat_id") val chatId: Long,
    @SerialName("pins_count") val pinsCount: Int = 0,

    @SerialName("latest_pinned_message_id")
    val latestPinnedMessageId: Long? = null,
)
