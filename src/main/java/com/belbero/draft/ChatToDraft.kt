/*
 * Serializable pairing of a chat id, under key "id", with an optional "draft_id".
 */
package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatToDraft(
    @SerialName("id") val chatId: Long,
    @SerialName("draft_id") val draftId: Long?
)
