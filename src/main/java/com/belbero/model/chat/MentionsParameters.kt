/*
 * Bundles chat, thread message, mention type, query text and limit; only type is non-null.
 */
package com.belbero.model.chat

data class MentionsParameters(
    val chatId: Long?,
    val threadMessageId: Long?,
    val type: ChatMentionType,
    val query: String?,
    val limit: Int?
)
