/*
 * Serializable event carrying a user id and optional avatar URL.
 */
package com.belbero.socket.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing avatar_url becomes null; user_id is required.
 */
@Serializable
data class UserAvatarEvent(
    override val id: String?,
    override val key: EventKey,
    @SerialName("avatar_url")
    val avatarUrl: String? = null,
    @SerialName("user_id")
    val userId: Long,
) : NotificationEvent
