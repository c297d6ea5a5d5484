/*
 * Wraps the chat-bot HTTP endpoints and keeps two injected caches in step: users keyed by id, and
 * a per-chat set of bot ids. Listing bots stores each returned page's users and merges their ids
 * into that chat's set. Disabling a bot removes its id, and removeBotIds removes several at once.
 * getCachedBots reads a chat's bots from these caches without a request. All four requests throw
 * ResponseException on a non-success status.
 */
package app.chat3

import app.cache2.LongKeyCache
import app.cache.setCached
import app.cache.updateIfPresent
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.members.ChatCandidates
import com.belbero.model.chat.members.InviteByIdsRequest
import com.belbero.model.user.User
import datapoint.fetchSuspend
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class ChatBotsRepository : KoinComponent {
    private val api by inject<HttpClient>()

    private val usersCache by inject<LongKeyCache<User>>(named(User::class.simpleName ?: ""))
    private val botIdsCache by inject<LongKeyCache<Set<Long>>>(named("ChatBots"))

    suspend fun assignableBots(
        chatId: Long,
        limit: Int,
        query: String?,
        cursor: String?,
    ) = fetchSuspend {
        // Ktor's parameter skips null values, so query and cursor are sent only when given.
        val response = api.get("chats/$chatId/assignable_bots") {
            parameter("limit", limit)
            parameter("query", query)
            parameter("cursor", cursor)
        }
        // Non-successful statuses are surfaced as ResponseException
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<ChatCandidates>()
    }

    suspend fun bots(
        chatId: Long,
        cursor: Long?,
        limit: Int,
    ) = suspendRequest({
        val response = api.get("chats/$chatId/bots") {
            parameter("cursor", cursor)
            parameter("limit", limit)
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<DataEnvelope<List<User>>>().data
    }) {
        // Each successful page is merged into the caches, so paging with a cursor adds ids instead
        // of replacing them: pages with ids 1 and 2, then 3, leave the set {1, 2, 3}.
        setOnSuccess { response ->
            storeUsers(chatId, response.value)
        }
    }

    suspend fun enableBots(
        chatId: Long,
        userIds: List<Long>,
    ) = fetchSuspend {
        val response = api.post("chats/$chatId/bots") {
            setBody(InviteByIdsRequest(userIds))
        }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }

    suspend fun disableBot(
        chatId: Long,
        userId: Long,
    ) = suspendRequest({
        val response = api.delete("chats/$chatId/bots/$userId")
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        response.body<Unit>()
    }) {
        // Cached bot ids are updated only once the request succeeds
        setOnSuccess {
            removeBotId(chatId, userId)
        }
    }

    fun getCachedBots(chatId: Long): List<User> {
        // A chat with no cached id set yields an empty list.
        val ids = botIdsCache[chatId] ?: return emptyList()

        // Only ids are cached per chat; the User objects come from the user cache that storeUsers
        // fills.
        return usersCache[ids].values.toList()
    }

    private fun storeUsers(
        chatId: Long,
        users: List<User>,
    ) {
        usersCache.putAll(users.associateBy { it.id })

        // The lambda gets the current set or null; orEmpty starts an empty set, and adding the
        // list drops duplicates, so {1, 2} with users 2 and 3 becomes {1, 2, 3}.
        botIdsCache.setCached(chatId) { ids ->
            ids.orEmpty() + users.map { it.id }
        }
    }

    private fun removeBotId(
        chatId: Long,
        userId: Long,
    ) {
        botIdsCache.updateIfPresent(chatId) {
            // Removing an id the set lacks leaves it unchanged.
            it - userId
        }
    }

    fun removeBotIds(
        chatId: Long,
        userIds: List<Long>,
    ) {
        botIdsCache.updateIfPresent(chatId) {
            // Every listed id is removed; ids not in the set are ignored.
            it - userIds
        }
    }
}
