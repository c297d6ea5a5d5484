/*
 * Writes each successful chat's interlocutor id into a shared Ref, so code reading that Ref later
 * sees the newest one.
 */
package com.belbero.repository.chat

import com.belbero.model.chat.Chat
import datapoint.Result
import kotlin.jvm.internal.Ref

/** Remembers the interlocutor of every successfully loaded chat. */
class ChatRepositoryInterlocutorIdCollector(
    private val interlocutorId: Ref.ObjectRef<Long>,
) : suspend (Result<Chat>) -> Unit {

    override suspend fun invoke(result: Result<Chat>) {
        if (result is Result.Success) {
            // Any non-success result leaves the previously stored id in place.
            interlocutorId.element = result.data.interlocutorId
        }
    }
}
