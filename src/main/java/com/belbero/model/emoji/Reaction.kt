/*
 * A user's reaction, mapped from snake_case JSON. createdAt needs a DateTime serializer registered
 * contextually in the Json that decodes it.
 */
package com.belbero.model.emoji

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Reaction(
    @SerialName("user_id")
    val userId: Long,
    @SerialName("created_at")
    @Contextual
    val createdAt: DateTime,
    val code: String,
    val name: String
)
