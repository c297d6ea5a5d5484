package com.belbero.repository.chat

import app.cache.updateIfPresent
import com.belbero.model.chat.Chat

internal fun ChatVisibilityUpdate(
    repository: ChatRepository,
    chatId: Long,
    visible: Boolean
) {
    val chatCache = repository.chatCache

    // Chats not in the cache stay absent; no entry is created.
    chatCache.updateIfPresent(chatId) { value ->
        withVisibility(
            visible = visible,
            chat = value
        )
    }
}

/**
 * Only hidden changes, to the inverse of visible; every other field is copied as is.
 */
private fun withVisibility(
    visible: Boolean,
    chat: Chat
): Chat = chat.copy(hidden = !visible)
