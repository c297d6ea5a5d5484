/*
 * Pages the chats shared with one user from UserRepository. The next-page cursor is kept in extra
 * between calls. Each result, whether success, error or loading, is mapped to ChatSnippet lists
 * and passed to executeTasks. Socket notifications then keep the loaded list current inside
 * operation blocks: created chats are prepended, and updates to chats already loaded re-run their
 * tasks.
 */
package user.preview2

import app.chat.loading.ChatTaskExecutor
import app.di5.UserRepository
import app.listcontroller2.SimpleFlowDataSource
import app.profile.ChatSnippet
import com.belbero.socket.model.ChatEvent
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import org.koin.core.component.inject

class SharedChatsDataSource(
    private val userId: Long
) : SimpleFlowDataSource<ChatSnippet, String>(
    useSockets = true,
    refreshOnConnect = false,
    pageSize = 30,
), ChatTaskExecutor {
    /**
     * Resolved lazily through Koin on first access.
     */
    val chatService by inject<UserRepository>()

    override suspend fun fetchPage(): Result<List<ChatSnippet>> {
        // Sends the cursor from the previous page; each request asks for up to 30 items.
        val result = chatService.fetchSharedChats(userId, pageSize, extra)
        // Remember the cursor of the next page
        if (result is Result.Success) {
            // Only a success advances the cursor, so after an error the next fetch requests the
            // same page again.
            extra = result.value.paginate.nextPage
        }
        return when (result) {
            is Result.Success -> {
                val chats = result.value.data.map { ChatSnippet(it.chatId, it.snippet) }
                executeTasks(chats)
                // A blank message becomes null, so callers need only a null check.
                Result.Success(chats, result.code, result.message?.ifBlank { null })
            }
            is Result.Error -> {
                // An error may still carry an envelope of data. Those chats are mapped and
                // processed like a success, and otherwise the error holds no items.
                val chats = result.data?.let { envelope ->
                    envelope.data.map { ChatSnippet(it.chatId, it.snippet) }.also { executeTasks(it) }
                }
                Result.Error(result.error, chats, result.apiErrors, result.code, result.message?.ifBlank { null })
            }
            is Result.Loading -> {
                Result.Loading(
                    result.data?.let { envelope ->
                        envelope.data.map { ChatSnippet(it.chatId, it.snippet) }.also { executeTasks(it) }
                    }
                )
            }
        }
    }

    override fun onNotification(event: NotificationEvent) {
        if (event is ChatEvent && event.key == EventKey.CHAT_CREATE) {
            operation {
                // The new snippet is built from the chat id alone and placed at index 0, the top
                // of the list.
                val chat = ChatSnippet(event.trackable.id)
                insertItem(chat, 0)
                executeTasks(listOf(chat))
            }
        } else if (event is ChatEvent && event.key == EventKey.CHAT_UPDATE) {
            operation {
                // Only chats already in the loaded items are refreshed. Updates for chats not yet
                // paged in are ignored.
                val chat = items.find { it.chatId == event.trackable.id }
                chat?.let { executeTasks(listOf(it)) }
            }
        } else if (event is MembersEvent) {
            operation {
                // Member changes are matched by the event's chatId and re-run tasks only for a
                // loaded chat.
                val chat = items.find { it.chatId == event.chatId }
                chat?.let { executeTasks(listOf(it)) }
            }
        } else if (event is GroupsEvent) {
            operation {
                // Group changes follow the same rule, and any other notification type is ignored.
                val chat = items.find { it.chatId == event.chatId }
                chat?.let { executeTasks(listOf(it)) }
            }
        }
    }
}
