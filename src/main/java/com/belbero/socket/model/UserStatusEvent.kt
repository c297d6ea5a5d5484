/*
 * Notification event identifying one user by the JSON key user_id, with id optional and defaulting
 * to null.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserStatusEvent(
    @SerialName("user_id")
    val userId: Long,
    override val id: String? = null,
    override val key: EventKey
) : NotificationEvent
