/*
 * Serializable candidate entry whose JSON keys are snake_case; isNotAssignable falls back to false
 * when its key is absent.
 */
package com.belbero.model.chat.members

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatCandidate(
    val id: Long,
    @SerialName("is_assigned")
    val isAssigned: Boolean,
    @SerialName("is_not_assignable")
    val isNotAssignable: Boolean = false,
)
