package com.belbero.repository.chat

internal fun SwitchArchiveCacheUpdate(
    repository: ChatRepository,
    chatId: Long
) {
    val chatCache = ChatRepository.chatCacheOf(repository)

    // Removes the cached chat instead of editing it, so stale archive state is not kept.
    chatCache.invalidate(chatId)
}
