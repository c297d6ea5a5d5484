package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Message and identifier of drafts containing it
 *
 * @property messageId Message identifier
 * @property draftIds Set of draft identifiers
 */
@Serializable
data class MessageToScheduleds(
    @SerialName("id")
    val messageId: Long,
    @SerialName("draft_ids")
    val draftIds: Set<Long>,
)
