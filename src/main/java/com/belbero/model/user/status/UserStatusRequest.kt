/*
 * Mirrors UserStatus minus its id, with expires_at serialized through a contextual DateTime
 * serializer; the empty companion can host extension functions.
 */
package com.belbero.model.user.status

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class UserStatusRequest(
    val emoji: String,
    val title: String,
    @SerialName("expires_at") @Contextual val expiresAt: DateTime?
) {
    companion object
}
