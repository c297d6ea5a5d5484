/*
 * Serializable notification event carrying an actor id, a chat id and a list of group ids, read
 * from the JSON keys chat_id and group_ids.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class GroupsEvent(
    override val id: String?,
    override val key: EventKey,
    val actor: Long,
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("group_ids")
    val groupIds: List<Long>,
) : NotificationEvent
