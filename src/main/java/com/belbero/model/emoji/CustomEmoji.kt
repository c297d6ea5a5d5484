/*
 * Serializable record of a user-created emoji, mapping the keys user_id and created_at onto
 * camelCase properties.
 */
package com.belbero.model.emoji

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * createdAt is Contextual, so a serializer for Joda DateTime must be registered in the serializers
 * module.
 */
@Serializable
data class CustomEmoji(
    val id: Long,
    val code: String,
    val name: String,
    val url: String,
    val keywords: String,
    @SerialName("user_id")
    val userId: Long,
    @Contextual
    @SerialName("created_at")
    val createdAt: DateTime
)
