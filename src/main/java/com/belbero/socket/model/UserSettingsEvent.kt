/*
 * Notification event that delivers UserSettings, read from the JSON key trackable; id may be
 * absent and then defaults to null.
 */
package com.belbero.socket.model

import com.belbero.model.bootstrap.UserSettings
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class UserSettingsEvent(
    override val id: String? = null,
    override val key: EventKey,
    @SerialName("trackable")
    val settings: UserSettings
) : NotificationEvent
