/*
 * Serializable request to react to a message with an emoji code. The name is optional and defaults
 * to null.
 */
package com.belbero.model.emoji

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ReactionRequest(
    val code: String,
    @SerialName("message_id")
    val messageId: Long,
    val name: String? = null
)
