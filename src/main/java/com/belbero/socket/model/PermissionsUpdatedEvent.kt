/*
 * Models a permissions-update notification decoded from only the JSON id and key, so it signals
 * that an update happened without any details.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class PermissionsUpdatedEvent(
    @SerialName("id")
    private val eventId: String?,
    @SerialName("key")
    private val eventKey: EventKey
) : NotificationEvent {

    override val id: String?
        get() = eventId

    override val key: EventKey
        get() = eventKey
}
