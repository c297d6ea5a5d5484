/*
 * On a successful pin toggle, rewrites the cached chat, if it is cached, setting favorited to the
 * pinned value.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import datapoint.Result
import app.cache.updateIfPresent

class SwitchPinAction(
    private val repository: ChatRepository,
    private val chatId: Long,
    private val pinned: Boolean,
) {

    /**
     * Pinning is stored as the chat's favorited flag.
     */
    private fun Chat.copyWithPin(): Chat = copy(favorited = pinned)

    suspend operator fun invoke(result: Result.Success<Unit>) {
        repository.chatCache.updateIfPresent(chatId) {
            it.copyWithPin()
        }
    }
}
