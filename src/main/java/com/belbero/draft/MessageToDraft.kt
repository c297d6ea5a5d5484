package com.belbero.draft

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Message and identifier of a draft containing it
 *
 * @property messageId Message identifier
 * @property draftId Draft identifier
 */
@Serializable
data class MessageToDraft(
    @SerialName("id")
    val messageId: Long,
    @SerialName("draft_id")
    val draftId: Long?,
)
