/*
 * Supplies a chat state in which nothing is known: each observe call returns the same shared,
 * preallocated flow, so callers can collect it repeatedly without new allocations. Four of the
 * five flows complete without emitting, so their collectors see completion at once and never
 * receive a value.
 */
package app.messenger.component

import app.message.task.MembersData
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.message.Message
import com.belbero.model.thread.Thread
import datapoint.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

object ChatStateHolder : ChatState {

    private val emptyMemberState = emptyFlow<MembersData?>()

    private val emptyChatState = emptyFlow<Chat?>()

    private val emptyChatPermissionState = emptyFlow<ChatPermissions?>()

    private val emptyMessageState = emptyFlow<Message?>()

    /**
     * Unlike the others, thread observers receive exactly one Success(null) before completion.
     */
    private val emptyThreadState = flowOf(Result.Success<Thread?>(null))

    override fun observeUser(): Flow<MembersData?> {
        return emptyMemberState
    }

    override fun observeChat(): Flow<Chat?> {
        return emptyChatState
    }

    override fun observePermissions(): Flow<ChatPermissions?> {
        return emptyChatPermissionState
    }

    override fun observeMessage(): Flow<Message?> {
        return emptyMessageState
    }

    override fun observeThreads(): Flow<Result<Thread?>> {
        return emptyThreadState
    }

}
