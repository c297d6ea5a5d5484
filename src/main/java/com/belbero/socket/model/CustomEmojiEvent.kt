/*
 * Serializable notification event that carries a CustomEmoji payload, which is private but still
 * serialized.
 */
package com.belbero.socket.model

import com.belbero.model.emoji.CustomEmoji
import kotlinx.serialization.Serializable

@Serializable
data class CustomEmojiEvent(
    override val id : String?,
    override val key : EventKey,
    private val trackable : CustomEmoji
) : NotificationEvent
