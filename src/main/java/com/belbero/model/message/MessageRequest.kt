/*
 * Serializable request holding a chat id, a message kind written as a numeric string, and a body.
 */
package com.belbero.model.message

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MessageRequest(
    @SerialName("chat_id") val chatId: Long,
    @Serializable(with = MessageKindSerializer::class)
    val kind: MessageKind,
    val message: MessageBody
)
