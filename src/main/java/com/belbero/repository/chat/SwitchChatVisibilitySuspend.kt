/*
 * Sends a PATCH to chats/{chatId}/expose when visible is true, otherwise to chats/{chatId}/hide.
 */
package com.belbero.repository.chat

import io.ktor.client.request.patch
import io.ktor.client.request.url

internal suspend fun SwitchChatVisibilitySuspend(
    visible: Boolean,
    repository: ChatRepository,
    chatId: Long
) {
    val client = repository.httpClient
    val url = if (visible) "chats/$chatId/expose" else "chats/$chatId/hide"

    client.patch { url(url) }
}
