/*
 * Models a socket notification that announces changed properties, read from its "trackable" field.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PropertiesUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable")
    val trackable: PropertiesTrackable
) : NotificationEvent
