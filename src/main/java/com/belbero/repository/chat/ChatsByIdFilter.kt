/*
 * Narrows a chat list to those whose id appears in the requested ids.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat

@PublishedApi
internal class ChatsByIdFilter {
    suspend operator fun invoke(ids: List<Long>, chats: List<Chat>) = chats.filter { it.id in ids }
}
