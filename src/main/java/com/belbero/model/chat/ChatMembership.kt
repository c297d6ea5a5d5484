/*
 * Pairs a user with a chat role; the JSON key id decodes into userId.
 */
package com.belbero.model.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatMembership(
    @JvmField
    @SerialName("id")
    val userId: Long,
    @JvmField
    val role: ChatRole
)
