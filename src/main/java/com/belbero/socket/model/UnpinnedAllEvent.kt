/*
 * Serializable event that decodes a nested trackable object and exposes its ids.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UnpinnedAllEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable")
    private val payload: UnpinnedAllEventPayload,
) : NotificationEvent {
    /**
     * Getters forward to the private payload on every access.
     */
    val chatId: Long
        get() = payload.chatId

    val messageIds: List<Long>
        get() = payload.messageIds
}
