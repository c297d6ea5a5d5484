/*
 * On a successful notification toggle, rewrites the cached chat, if it is cached, so its muted
 * flag matches.
 */
package com.belbero.repository.chat

import app.cache.updateIfPresent
import com.belbero.model.chat.Chat
import datapoint.Result

class SwitchNotifications(
    private val repository: ChatRepository,
    private val chatId: Long,
    private val notifications: Boolean,
) {

    /**
     * Muted is the inverse, so enabling notifications sets muted to false.
     */
    private fun Chat.copyWithNotifications(): Chat = copy(muted = !notifications)

    suspend operator fun invoke(result: Result.Success<Unit>) {
        repository.chatCache.updateIfPresent(chatId) {
            it.copyWithNotifications()
        }
    }
}
