/*
 * Common sealed type for notification events, serialized through NotificationEventDeserializer
 * instead of generated polymorphism.
 */
package com.belbero.socket.model

import com.belbero.socket.NotificationEventDeserializer
import kotlinx.serialization.Serializable

@Serializable(with = NotificationEventDeserializer::class)
sealed interface NotificationEvent {

    val id: String?

    val key: EventKey
}
