/*
 * Serializable notification event that carries the updated Company as its trackable payload.
 */
package com.belbero.socket.model

import com.belbero.model.company.Company
import kotlinx.serialization.Serializable

@Serializable
data class CompanyUpdatedEvent(
    override val id : String?,
    override val key : EventKey,
    val trackable : Company
) : NotificationEvent
