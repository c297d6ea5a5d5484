/*
 * Serializable notification event setting one user's ChatRole in one chat; role is decoded with
 * ChatRole's own serializer.
 */
package com.belbero.socket.model

import com.belbero.model.chat.ChatRole
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MembersRoleUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("user_id") val userId: Long,
    @SerialName("chat_id") val chatId: Long,
    val role: ChatRole
) : NotificationEvent
