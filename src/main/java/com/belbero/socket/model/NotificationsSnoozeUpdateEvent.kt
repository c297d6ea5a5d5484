/*
 * Models a socket notification that changes notification snoozing, decoded from JSON with an
 * optional until time beside the id and key.
 */
package com.belbero.socket.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Decoding until needs a DateTime serializer registered contextually in the Json module's
 * SerializersModule.
 */
@Serializable
internal class NotificationsSnoozeUpdateEvent(
    @SerialName("id")
    private val eventId: String?,
    @SerialName("key")
    private val eventKey: EventKey,
    @Contextual
    val until: DateTime?,
) : NotificationEvent {

    override val id: String?
        get() = eventId

    override val key: EventKey
        get() = eventKey
}
