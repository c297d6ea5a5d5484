/*
 * Models a user's emoji-and-title status with an optional expiry, serialized with a contextually
 * supplied DateTime serializer.
 */
package com.belbero.model.user.status

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class UserStatus(
    val id: Long,
    val emoji: String,
    val title: String,
    @SerialName("expires_at") @Contextual val expiresAt: DateTime?
) {

    /**
     * A null expiry means the status never lapses.
     */
    val isValid: Boolean get() =
        expiresAt == null || expiresAt.isAfterNow

    fun format(): String =
        "$emoji $title"

    companion object {
        val empty = UserStatus(-1L, "", "", null)
    }
}
