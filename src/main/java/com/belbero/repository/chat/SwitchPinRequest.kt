/*
 * Sends a pin change to the server, POSTing to the chat's favs path to pin and DELETEing it to
 * unpin, e.g. chats/42/favs.
 */
package com.belbero.repository.chat

import io.ktor.client.request.delete
import io.ktor.client.request.post

class SwitchPinRequest(
    private val pinned: Boolean,
    private val repository: ChatRepository,
    private val chatId: Long,
) {

    suspend operator fun invoke() {
        if (pinned) {
            repository.httpClient.post("chats/$chatId/favs")
        } else {
            repository.httpClient.delete("chats/$chatId/favs")
        }
    }
}
