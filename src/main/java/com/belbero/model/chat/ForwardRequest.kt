/*
 * Serializable request naming message ids and target chat ids, plus text, markup and an author
 * flag.
 */
package com.belbero.model.chat

import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.StyleBasedMarkupSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each markup entry is encoded and decoded through StyleBasedMarkupSerializer, and no property has
 * a default, so every key is required when decoding.
 */
@Serializable
@Suppress("PropertyName")
class ForwardRequest(
    @SerialName("message_ids")
    val messageIds: List<Long>,

    @SerialName("chat_ids") val chatIds: List<Long>,
    val text: String,
    val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry>,

    @SerialName("with_author")
    val withAuthor: Boolean,
)
