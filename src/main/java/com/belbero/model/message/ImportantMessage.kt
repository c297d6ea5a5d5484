package com.belbero.model.message

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Representation of message that was marked as important, together with the name of its chat
 */

@Serializable
data class ImportantMessage(
    val id: Long,
    @SerialName("chat_name")
    val chatName: String,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    val message: Message
)
