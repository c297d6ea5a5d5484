/*
 * A serializable chat mention carrying an id and a snippet, typed as a Mention.
 */
package com.belbero.model.chat

import kotlinx.serialization.Serializable

@Serializable
class ChatMention(
    val id: Long,
    val snippet: String
) : Mention
