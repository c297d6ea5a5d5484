/*
 * Serializable message payload that maps content, uuid, parentMessageId and attaches to the JSON
 * keys text, uuid, parent_message_id and files.
 */
package com.belbero.model.message

import com.belbero.model.attachment.AttachRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field except markup is nullable and defaults to null, so markup must always be supplied;
 * each markup entry is encoded through StyleBasedMarkupSerializer.
 */
@Serializable
class MessageBody(
    @SerialName("text")
    val content: String? = null,
    @SerialName("uuid")
    val uuid: String? = null,
    @SerialName("parent_message_id")
    val parentMessageId: Long? = null,
    @SerialName("files")
    val attaches: List<AttachRequest>? = null,
    val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry>
)
