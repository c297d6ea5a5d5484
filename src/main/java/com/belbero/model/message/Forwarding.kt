package com.belbero.model.message

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Describes the original message that a forwarded message was taken from
 */
@Serializable
data class Forwarding (
    @SerialName("author_id")
    val authorId: Long,

    @SerialName("original_created_at")
    @Contextual
    val createdAt: DateTime,

    @SerialName("original_message_id")
    val messageId: Long,

    @SerialName("original_chat_id")
    val chatId: Long,

    @SerialName("original_thread_message_id")
    val threadMessageId: Long?,

    @SerialName("original_thread_id")
    val threadId: Long?,

    @SerialName("original_thread_parent_chat_id")
    val threadParentId: Long?
)
