/*
 * Notification event for a deletion that reads the serialized "trackable" field into an id holder.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If entityId is absent from the input, it defaults to the holder's id.
 */
@Serializable
class DeleteEvent(
    override val id : String?,
    override val key : EventKey,
    @SerialName("trackable")
    private val entityIdHolder: EntityIdHolder,
    val entityId : Long = entityIdHolder.id
) : NotificationEvent
