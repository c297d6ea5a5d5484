/*
 * Pairs title and emoji with a UserStatusDuration rather than an expiry time, which
 * getExpireDateTime can derive; both timestamps need a contextual DateTime serializer.
 */
package com.belbero.model.user.status

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class UserStatusTemplate(
    val id: Long,
    val title: String,
    val emoji: String,
    val duration: UserStatusDuration,
    @SerialName("created_at") @Contextual val createdAt: DateTime,
    @SerialName("updated_at") @Contextual val updatedAt: DateTime,
) {
    companion object
}
