/*
 * Serializable notification event that carries the updated CompanySettings as its trackable
 * payload.
 */
package com.belbero.socket.model

import com.belbero.model.company.CompanySettings
import kotlinx.serialization.Serializable

@Serializable
data class CompanySettingsUpdatedEvent(
    override val id : String?,
    override val key : EventKey,
    val trackable : CompanySettings
) : NotificationEvent
