package app.chat3

import chats.ChatStore
import com.belbero.model.chat.ChatUserSnippets
import com.belbero.model.chat.members.ChatUsersParameters
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import messages.MessageStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dependencies resolve lazily on first use, so Koin must be started before any member that touches
 * them runs.
 */
class ChatMembersRepository : KoinComponent {

    private val chatStore: ChatStore by inject()
    private val httpClient: HttpClient by inject()
    private val messageStore: MessageStore by inject()

    /**
     * Requests one page of the users of a chat.
     */
    private val fetchChatUsers: suspend (ChatUsersParameters, HttpClient) -> ChatUserSnippets = { parameters, client ->
        val response = client.get("chats/" + parameters.chatId + "/users") {
            // Ktor's parameter() skips null values, so a null cursor or query is left out of the
            // URL.
            parameter("cursor", parameters.cursor)
            parameter("limit", parameters.limit)
            parameter("query", parameters.query)
        }
        if (!response.status.isSuccess()) {
            // Any non-2xx status throws here instead of trying to parse an error body as
            // ChatUserSnippets.
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<ChatUserSnippets>()
    }

    /**
     * Emits whenever the socket reports a change of the members of the given chat.
     */
    private fun membersChanges(socketClient: SocketClient, chatId: Long): (Any?) -> Flow<Unit> = {
        channelFlow {
            // The lambda's argument is ignored. Each collection opens its own subscription and
            // emits one Unit per matching event.
            socketClient.subscribe(object : NotificationEventHandler {
                override suspend fun onEvent(event: NotificationEvent) {
                    // Events for other chats or of other kinds are dropped without emitting.
                    if (event is MembersEvent && event.chatId == chatId) {
                        send(Unit)
                    }
                }
            })
        }
    }

    /**
     * Emits whenever the socket reports a change of the group tags of the given chat.
     */
    private fun groupsChanges(socketClient: SocketClient, chatId: Long): (Any?) -> Flow<Unit> = {
        channelFlow {
            socketClient.subscribe(object : NotificationEventHandler {
                override suspend fun onEvent(event: NotificationEvent) {
                    if (event is GroupsEvent && event.chatId == chatId) {
                        send(Unit)
                    }
                }
            })
        }
    }

    /**
     * Orders the users by the position of their ids in [ids].
     */
    private fun List<User>.sortedByUserIds(ids: Set<Long>): List<User> =
        sortedBy { ids.indexOf(it.id) }

    /**
     * Orders the tags by the position of their ids in [ids].
     */
    private fun List<Tag>.sortedByTagIds(ids: Set<Long>): List<Tag> =
        sortedBy { ids.indexOf(it.id) }

    /**
     * Runs only for a successful load, so a failed request leaves the stored members unchanged.
     */
    private fun onChatMembersLoaded(chatId: Long): suspend (Result.Success<List<User>>) -> Unit = { result ->
        saveChatUsers(chatId, result.data)
    }

    private fun onGroupTagsLoaded(chatId: Long): suspend (Result.Success<List<Tag>>) -> Unit = { result ->
        saveGroupTags(chatId, result.data)
    }

    /**
     * A hidden chat drops both the chat and its cached messages locally.
     */
    private fun onChatHidden(chatId: Long): suspend (Result.Success<Unit>) -> Unit = { _ ->
        chatStore.remove(chatId)
        messageStore.remove(chatId)
    }

    private fun onGroupTagKicked(chatId: Long, tagId: Long): suspend (Result.Success<Unit>) -> Unit = { _ ->
        removeGroupTag(chatId, tagId)
    }

    private fun onMemberKicked(chatId: Long, userId: Long): suspend (Result.Success<Unit>) -> Unit = { _ ->
        removeMember(chatId, userId)
    }
}
