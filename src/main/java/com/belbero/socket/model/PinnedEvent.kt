/*
 * Models a pinned-message notification whose JSON trackable object becomes a nested payload,
 * exposed here as flat chat and message ids.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal class PinnedEvent(
    @SerialName("id")
    private val eventId: String?,
    @SerialName("key")
    private val eventKey: EventKey,
    @SerialName("trackable")
    private val payload: PinnedEventPayload,
) : NotificationEvent {

    /**
     * Reads through to the payload on every access instead of holding its own copy of the ids.
     */
    val chatId: Long
        get() = payload.chatId

    val messageId: Long
        get() = payload.messageId

    override val id: String?
        get() = eventId

    override val key: EventKey
        get() = eventKey
}
