package app.chat3

import com.belbero.repository.chat.ChatRepository
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatMention
import com.belbero.model.chat.ChatMentionType
import com.belbero.model.chat.ChatUserSnippets
import com.belbero.model.chat.Mention
import com.belbero.model.chat.TagMention
import com.belbero.model.chat.UserMention
import com.belbero.model.chat.members.ChatCandidates
import com.belbero.model.chat.members.ChatUsersParameters
import com.belbero.model.tag.Tag
import com.belbero.model.user.User
import com.belbero.socket.NotificationEventHandler
import com.belbero.socket.SocketClient
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.NotificationEvent
import datapoint.Result
import datapoint.fetchSuspend
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import app.repository.MessageRepository
import java.util.concurrent.ConcurrentHashMap
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Dependencies resolve lazily on first use, so Koin must be started before any member that touches
 * them runs.
 */
class ChatMembersRepository : KoinComponent {

    private val chatStore: ChatRepository by inject()
    private val httpClient: HttpClient by inject()
    private val messageStore: MessageRepository by inject()
    private val socketClient: SocketClient by inject()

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
            socketClient.listenOn(this, object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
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
            socketClient.listenOn(this, object : NotificationEventHandler {
                override suspend fun handle(event: NotificationEvent) {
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
        chatStore.invalidateChat(chatId)
        // Messages are cached by id, not by chat, so the whole message cache goes
        messageStore.clearCache()
    }

    private fun onGroupTagKicked(chatId: Long, tagId: Long): suspend (Result.Success<Unit>) -> Unit = { _ ->
        removeGroupTag(chatId, tagId)
    }

    private fun onMemberKicked(chatId: Long, userId: Long): suspend (Result.Success<Unit>) -> Unit = { _ ->
        removeMember(chatId, userId)
    }

    /** The members of each chat as last loaded, by chat id. */
    private val chatUsers = ConcurrentHashMap<Long, List<User>>()

    /** The group tags of each chat as last loaded, by chat id. */
    private val chatGroupTags = ConcurrentHashMap<Long, List<Tag>>()

    /** Loaded pages of a chat's user snippets (member search and mention lists), by their request. */
    private val snippets = ConcurrentHashMap<ChatUsersParameters, ChatUserSnippets>()

    private fun saveChatUsers(chatId: Long, users: List<User>) {
        chatUsers.merge(chatId, users) { old, new -> (old + new).distinctBy { it.id } }
    }

    private fun saveGroupTags(chatId: Long, tags: List<Tag>) {
        chatGroupTags.merge(chatId, tags) { old, new -> (old + new).distinctBy { it.id } }
    }

    private fun removeMember(chatId: Long, userId: Long) {
        chatUsers.computeIfPresent(chatId) { _, users -> users.filter { it.id != userId } }
        snippets.keys.removeAll { it.chatId == chatId }
    }

    private fun removeGroupTag(chatId: Long, tagId: Long) {
        chatGroupTags.computeIfPresent(chatId) { _, tags -> tags.filter { it.id != tagId } }
    }

    /** The chat's members as loaded so far (none before a load). */
    fun getUsersInChat(chatId: Long): List<User> = chatUsers[chatId].orEmpty()

    /** The chat's group tags as loaded so far (none before a load). */
    fun getTagsInChat(chatId: Long): List<Tag> = chatGroupTags[chatId].orEmpty()

    /**
     * One page of the chat's user snippets ([offset] is the page cursor); a page loaded before is
     * answered from memory unless [refreshing].
     */
    suspend fun fetchSnippets(page: Int, offset: String?, chatId: Long, query: String?, refreshing: Boolean): Result<ChatUserSnippets> {
        val parameters = ChatUsersParameters(chatId = chatId, cursor = offset, limit = page, query = query)
        if (!refreshing) snippets[parameters]?.let { return Result.Success(it) }
        val result = fetchSuspend { fetchChatUsers(parameters, httpClient) }
        if (result is Result.Success) snippets[parameters] = result.data
        return result
    }

    /**
     * The mention suggestions of one [type] for a chat or, by [threadMessageId], a thread, whose
     * text contains [query].
     */
    suspend fun fetchMentions(query: String?, chatId: Long?, threadMessageId: Long?, type: ChatMentionType): Result<List<Mention>> =
        fetchSuspend {
            val response = httpClient.get("mentions") {
                parameter("type", type.name.lowercase())
                parameter("chat_id", chatId)
                parameter("thread_message_id", threadMessageId)
                parameter("query", query)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            when (type) {
                ChatMentionType.USER, ChatMentionType.BOT -> response.body<DataEnvelope<List<UserMention>>>().data
                ChatMentionType.GROUP_TAG -> response.body<DataEnvelope<List<TagMention>>>().data
                ChatMentionType.CHAT -> response.body<DataEnvelope<List<ChatMention>>>().data
            }
        }

    /** Members that left the chat (socket members removed) leave its loaded list. */
    fun removeUsersFromChat(chatId: Long, userIds: List<Long>) {
        userIds.forEach { removeMember(chatId, it) }
    }

    /** Group tags taken from the chat (socket groups removed) leave its loaded list. */
    fun removeTagsFromChat(chatId: Long, tagIds: List<Long>) {
        tagIds.forEach { removeGroupTag(chatId, it) }
    }

    /** A new chat can be mentioned: the loaded mention lists are dropped. */
    fun clearMentionsCache() {
        snippets.clear()
    }

    /** The company's users changed: loaded members and mention lists are dropped. */
    fun clearUserMentions() {
        chatUsers.clear()
        snippets.clear()
    }

    /** The chat's members or tags changed: what was loaded for it is dropped. */
    fun clearChatCaches(chatId: Long) {
        chatUsers.remove(chatId)
        chatGroupTags.remove(chatId)
        snippets.keys.removeAll { it.chatId == chatId }
    }

    /** The socket stopped: nothing loaded can be kept current, so all of it is dropped. */
    fun clearCaches() {
        chatUsers.clear()
        chatGroupTags.clear()
        snippets.clear()
    }

    /**
     * The chat's first [limit] user snippets with the total, loaded again each time the socket
     * reports that the chat's members changed.
     */
    fun chatUsersFlow(chatId: Long, limit: Int): Flow<Result<ChatUserSnippets>> = flow {
        emit(Result.Loading())
        emit(fetchSnippets(limit, null, chatId, null, refreshing = false))
        membersChanges(socketClient, chatId)(null).collect {
            emit(fetchSnippets(limit, null, chatId, null, refreshing = true))
        }
    }

    /**
     * One page of the chat's members after the member [lastUserId] (from the first when null),
     * ordered by id; the loaded members are kept for [getUsersInChat].
     */
    suspend fun chatMembers(chatId: Long, lastUserId: Long?, limit: Int): Result<List<User>> = suspendRequest({
        pagedIds<User>("chats/$chatId/members", lastUserId, limit)
    }) {
        setOnSuccess(onChatMembersLoaded(chatId))
    }

    /**
     * One page of the chat's group tags after the tag [lastTagId] (from the first when null),
     * ordered by id; the loaded tags are kept for [getTagsInChat].
     */
    suspend fun chatTags(chatId: Long, lastTagId: Long?, limit: Int): Result<List<Tag>> = suspendRequest({
        pagedIds<Tag>("chats/$chatId/group_tags", lastTagId, limit)
    }) {
        setOnSuccess(onGroupTagsLoaded(chatId))
    }

    private suspend inline fun <reified T> pagedIds(path: String, lastId: Long?, limit: Int): List<T> {
        val response = httpClient.get(path) {
            parameter("cursor", lastId)
            parameter("limit", limit)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body<DataEnvelope<List<T>>>().data
    }

    /** Joins a public chat. */
    suspend fun joinChat(chatId: Long): Result<Unit> = request(chatId, HttpMethod.Post, "join")

    /** Leaves the chat; it and its cached messages are dropped locally. */
    suspend fun leaveChat(chatId: Long): Result<Unit> =
        request(chatId, HttpMethod.Delete, "leave").onSuccess(onChatHidden(chatId))

    /** Removes a member from the chat. */
    suspend fun kickMember(chatId: Long, userId: Long): Result<Unit> =
        request(chatId, HttpMethod.Delete, "members/$userId").onSuccess(onMemberKicked(chatId, userId))

    /** Removes a group tag (all its users) from the chat. */
    suspend fun kickGroupTag(chatId: Long, tagId: Long): Result<Unit> =
        request(chatId, HttpMethod.Delete, "group_tags/$tagId").onSuccess(onGroupTagKicked(chatId, tagId))

    /** Adds users to the chat. */
    suspend fun inviteMembers(chatId: Long, userIds: List<Long>): Result<Unit> =
        request(chatId, HttpMethod.Post, "members") { idsBody("member_ids", userIds) }

    /** Adds group tags (their users) to the chat. */
    suspend fun inviteGroupTags(chatId: Long, groupTags: List<Long>): Result<Unit> =
        request(chatId, HttpMethod.Post, "group_tags") { idsBody("group_tag_ids", groupTags) }

    private fun HttpRequestBuilder.idsBody(name: String, ids: List<Long>) {
        contentType(ContentType.Application.Json)
        setBody(buildJsonObject { putJsonArray(name) { ids.forEach { add(it) } } })
    }

    private suspend fun request(
        chatId: Long,
        method: HttpMethod,
        path: String,
        block: HttpRequestBuilder.() -> Unit = {}
    ): Result<Unit> = fetchSuspend {
        val response = httpClient.request("chats/$chatId/$path") {
            this.method = method
            block()
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
    }

    private suspend fun Result<Unit>.onSuccess(block: suspend (Result.Success<Unit>) -> Unit): Result<Unit> =
        also { if (it is Result.Success) block(it) }

    /** One page of the group tags that can be added to the chat (the user picker's candidates). */
    suspend fun chatGroupTagCandidates(chatId: Long, pattern: String?, nextPage: String?, pageSize: Int): Result<ChatCandidates> =
        fetchCandidates(chatId, "group_tags", pattern, nextPage, pageSize)

    /** One page of the users that can be added to the chat (the user picker's candidates). */
    suspend fun chatUserCandidates(chatId: Long, pattern: String?, nextPage: String?, pageSize: Int): Result<ChatCandidates> =
        fetchCandidates(chatId, "users", pattern, nextPage, pageSize)

    private suspend fun fetchCandidates(chatId: Long, kind: String, pattern: String?, nextPage: String?, pageSize: Int): Result<ChatCandidates> =
        fetchSuspend {
            val response = httpClient.get("chats/$chatId/candidates/$kind") {
                parameter("query", pattern)
                parameter("cursor", nextPage)
                parameter("limit", pageSize)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<ChatCandidates>()
        }
}
