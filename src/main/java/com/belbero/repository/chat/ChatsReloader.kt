/*
 * Serves as the success hook of a parameterless chat load: it writes the whole loaded list into
 * the repository's chat cache.
 */
package com.belbero.repository.chat

import datapoint.Result
import com.belbero.model.chat.Chat

@PublishedApi
internal class ChatsReloader(
    private val repository: ChatRepository
) : suspend (Unit, Result.Success<List<Chat>>) -> Unit {
    override suspend fun invoke(unit: Unit, result: Result.Success<List<Chat>>) {
        repository.cacheChats(result.data)
    }
}
