/*
 * Models a socket notification event that carries an updated profile.
 */
package com.belbero.socket.model

import com.belbero.model.bootstrap.Profile
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "trackable" maps onto profile, and id may be null.
 */
@Serializable
data class ProfileUpdatedEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("trackable")
    val profile: Profile
) : NotificationEvent
