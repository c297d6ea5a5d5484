/*
 * Serializable payload with a status template's title, emoji and duration, visible only inside
 * this module.
 */
package com.belbero.model.user.status

import kotlinx.serialization.Serializable

@Serializable
internal class UserStatusTemplateRequest(
    @JvmField val title: String,
    @JvmField val emoji: String,
    @JvmField val duration: UserStatusDuration,
)
