/*
 * Serializable notification event carrying an actor, a chat id and member ids, read from chat_id
 * and member_ids JSON keys.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MembersEvent(
    override val id: String?,
    override val key: EventKey,
    val actor: Long,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("member_ids") val memberIds: List<Long>
) : NotificationEvent
