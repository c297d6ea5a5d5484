/*
 * Serves as the success hook of an id-keyed chat load: it writes the loaded chats into the
 * repository's chat cache and returns nothing.
 */
package com.belbero.repository.chat

import datapoint.Result
import com.belbero.model.chat.Chat

@PublishedApi
internal class ChatsDataPointReloader(
    private val repository: ChatRepository
) : suspend (List<Long>, Result.Success<List<Chat>>) -> Unit {
    override suspend fun invoke(ids: List<Long>, result: Result.Success<List<Chat>>) {
        repository.cacheChats(result.data)
    }
}
