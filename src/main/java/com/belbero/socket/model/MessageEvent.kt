/*
 * Serializable notification event holding a message payload that is read from the JSON field
 * "trackable".
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MessageEvent(

    override val id: String?,

    override val key: EventKey,

    @SerialName("trackable")
    val payload: MessageEventPayload,
) : NotificationEvent
