/*
 * Drops the chat from chatCache; nothing is put back in its place.
 */
package com.belbero.repository.chat

internal fun SwitchArchiveCacheUpdate(
    repository: ChatRepository,
    chatId: Long
) {
    val chatCache = repository.chatCache

    chatCache.remove(chatId)
}
