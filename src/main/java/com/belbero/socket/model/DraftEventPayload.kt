/*
 * Draft reference read from JSON "id", plus an optional "updated_at" that is null when absent and
 * needs a contextual DateTime serializer.
 */
package com.belbero.socket.model

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class DraftEventPayload(
    @SerialName("id")
    val draftId: Long,
    @SerialName("updated_at")
    val updatedAt: @Contextual DateTime? = null,
)
