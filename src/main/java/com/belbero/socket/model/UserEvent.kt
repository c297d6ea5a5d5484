/*
 * Notification event whose serialized payload is a full User under the JSON key trackable.
 */
package com.belbero.socket.model

import com.belbero.model.user.User
import kotlinx.serialization.Serializable

@Serializable
data class UserEvent(
    override val id: String?,
    override val key: EventKey,
    val trackable: User
) : NotificationEvent
