/*
 * One page of chat candidates: absent data decodes as an empty list and absent paginate as null.
 */
package com.belbero.model.chat.members

import com.belbero.model.Paginate
import kotlinx.serialization.Serializable

@Serializable
class ChatCandidates(
    val data: List<ChatCandidate> = emptyList(),
    val paginate: Paginate<String>? = null,
)
