/*
 * Serializable notification event listing one user's permission strings within one chat, keyed by
 * user_id and chat_id.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Declared as a plain class, so two equal payloads still compare unequal.
 */
@Serializable
class MembersPermissionsUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("user_id") val userId: Long,
    @SerialName("chat_id") val chatId: Long,
    val permissions: List<String>
) : NotificationEvent
