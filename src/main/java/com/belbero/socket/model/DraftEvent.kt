/*
 * Serializable draft notification whose JSON "trackable" object decodes into the payload. Each
 * check compares the key with one of the three draft event keys.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class DraftEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable") val payload: DraftEventPayload
) : NotificationEvent {
    fun isDraftCreated(): Boolean {
        return key == EventKey.DRAFT_CREATED
    }

    fun isDraftUpdated(): Boolean {
        return key == EventKey.DRAFT_UPDATED
    }

    fun isDraftDeleted(): Boolean {
        return key == EventKey.DRAFT_DELETED
    }
}
