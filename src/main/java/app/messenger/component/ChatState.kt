/*
 * Declares streams for a chat's permissions, one message, members data, threads and the chat
 * itself. A null emission can signal an absent value, and threads come wrapped in a Result so that
 * a failure can be told apart from having no thread.
 */
package app.messenger.component

import kotlinx.coroutines.flow.Flow
import app.message.task.MembersData
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.message.Message
import com.belbero.model.thread.Thread
import datapoint.Result

interface ChatState {
    fun observePermissions(): Flow<ChatPermissions?>
    fun observeMessage(): Flow<Message?>
    fun observeUser(): Flow<MembersData?>
    fun observeThreads(): Flow<Result<Thread?>>
    fun observeChat(): Flow<Chat?>
}
