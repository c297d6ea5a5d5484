/*
 * Serializable pairing of a chat id, under key "id", with a set of "draft_ids".
 */
package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatToScheduleds(
    @SerialName("id") val chatId: Long,
    @SerialName("draft_ids") val draftIds: Set<Long>
)
