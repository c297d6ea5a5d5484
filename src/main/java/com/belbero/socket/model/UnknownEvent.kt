/*
 * Serializable notification event whose id and key default, key to UNKNOWN.
 */
package com.belbero.socket.model

import kotlinx.serialization.Serializable

@Serializable
data class UnknownEvent(override val id: String? = null, override val key: EventKey = EventKey.UNKNOWN) : NotificationEvent
