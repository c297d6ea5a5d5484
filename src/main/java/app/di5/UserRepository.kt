package app.di5

import app.profile.ChatSnippet
import app.store.IdTokenStore
import app.store.UserStore
import app.store.latestId
import com.belbero.model.DataEnvelope
import com.belbero.model.PaginateDataEnvelope
import com.belbero.model.PagingDataEnvelope
import com.belbero.model.user.User
import com.belbero.model.user.request.EmployeesParameters
import com.belbero.model.user.request.SharedChatsParameters
import com.belbero.model.user.request.UserRequestBody
import com.belbero.model.user.stranger.Stranger
import datapoint.DataPoint
import datapoint.Result
import datapoint.dataPoint
import datapoint.fetchSuspend
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject

/**
 * The users of the company: loaded by id from the server (`users`, `users/{id}`), kept in memory
 * so that screens can observe them, updated from socket events, and edited by id. The signed-in
 * user is the one in [UserStore].
 */
class UserRepository : KoinComponent {

    private val api by inject<HttpClient>()
    private val userStore by inject<UserStore>()
    private val sessionStore by inject<IdTokenStore>()
    private val storeScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Every user seen so far, by id. */
    private val users = MutableStateFlow<Map<Long, User>>(emptyMap())

    /** Pages of chats shared with a user, dropped when chat membership changes. */
    private val sharedChats = ConcurrentHashMap<SharedChatsParameters, PaginateDataEnvelope<ChatSnippet, String>>()

    /** The first page of employees, shared by the invite banner and the employee lists. */
    internal val employees: DataPoint<EmployeesParameters, PagingDataEnvelope<List<User>>> =
        dataPoint(get(), "employees") {
            setLoader { parameters, client ->
                val response = client.get("employees") {
                    parameter("limit", parameters.limit)
                    parameter("query", parameters.query)
                    parameter("cursor", parameters.cursor)
                }
                response.requireSuccess()
                response.body<PagingDataEnvelope<List<User>>>()
            }
            setOnSuccess { _, result -> saveUsers(result.data.data) }
        }

    suspend fun getCurrentUser(): User = userStore.firstValue()

    suspend fun currentUser(): User = getCurrentUser()

    /** A stand-in for a user that is not loaded (yet): only the id is known. */
    fun createPlaceholderUser(userId: Long): User = User(id = userId)

    fun findUser(userId: Long): User? = users.value[userId]

    fun saveUser(user: User) {
        users.update { it + (user.id to user) }
        // The signed-in user (the bootstrap's, the profile's updates) is also the one UserStore keeps.
        if (user.id == sessionStore.latestId()) storeScope.launch { userStore.replaceData(user) }
    }

    fun saveUsers(list: List<User>) {
        if (list.isEmpty()) return
        users.update { cached -> cached + list.associateBy { it.id } }
    }

    /** Marks the user as changed so that observers load it again. */
    suspend fun touchUserInCache(userId: Long) {
        if (users.value.containsKey(userId)) {
            users.update { it - userId }
            fetchUserById(userId)
        }
    }

    fun updateAvatar(userId: Long, avatar: String?) {
        users.update { cached ->
            val user = cached[userId] ?: return@update cached
            cached + (userId to user.copy(imageUrl = avatar, thumbImageUrl = avatar))
        }
    }

    fun clearCaches() {
        users.value = emptyMap()
        sharedChats.clear()
        employees.evictAll()
    }

    fun invalidateSharedChats() {
        sharedChats.clear()
    }

    fun invalidateSharedChatsOf(userIds: List<Long>) {
        sharedChats.keys.removeAll { it.userId in userIds }
    }

    /** The cached user, or the one loaded from the server when it is not cached or [force]d. */
    suspend fun fetchUserByIdOrLoad(userId: Long, force: Boolean = false): Result<User> {
        val cached = users.value[userId]
        return if (cached != null && !force) Result.Success(cached) else fetchUserById(userId)
    }

    suspend fun getUserById(userId: Long): Result<User> = fetchUserByIdOrLoad(userId)

    suspend fun load(userId: Long): Result<User> = fetchUserByIdOrLoad(userId)

    private suspend fun fetchUserById(userId: Long): Result<User> = fetchSuspend {
        val response = api.get("users/$userId")
        response.requireSuccess()
        response.body<User>().also { saveUser(it) }
    }

    /** The users with [ids], in the order the server gives them; cached users are not asked for. */
    suspend fun fetchUsersByIds(ids: List<Long>): Result<List<User>> {
        val cached = users.value
        val missing = ids.distinct().filterNot { cached.containsKey(it) }
        if (missing.isEmpty()) return Result.Success(ids.distinct().mapNotNull { cached[it] })
        return when (val loaded = fetchUsersFromBatch(missing)) {
            is Result.Success -> Result.Success(ids.distinct().mapNotNull { users.value[it] }, loaded.code, loaded.message)
            is Result.Error -> Result.Error(loaded.error, ids.mapNotNull { cached[it] }, loaded.apiErrors, loaded.code, loaded.message)
            is Result.Loading -> Result.Loading(ids.mapNotNull { cached[it] })
        }
    }

    suspend fun getUsers(ids: List<Long>): Result<List<User>> = fetchUsersByIds(ids)

    /** Loads the users with [ids] in one request (`users?ids[]=`), whether cached or not. */
    suspend fun fetchUsersFromBatch(ids: List<Long>): Result<List<User>> = fetchSuspend {
        if (ids.isEmpty()) return@fetchSuspend emptyList()
        val response = api.get("users") {
            url.parameters.appendAll("ids[]", ids.map { it.toString() })
        }
        response.requireSuccess()
        response.body<DataEnvelope<List<User>>>().data.also { saveUsers(it) }
    }

    fun observeUser(userId: Long): Flow<User?> =
        users.map { it[userId] }
            .distinctUntilChanged()
            .onStart { if (users.value[userId] == null) fetchUserById(userId) }

    fun observeUsers(userIds: List<Long>): Flow<List<User>> =
        users.map { cached -> userIds.mapNotNull { cached[it] } }
            .distinctUntilChanged()
            .onStart { fetchUsersByIds(userIds) }

    fun usersFlow(userIds: List<Long>): Flow<List<User>> = observeUsers(userIds)

    /** Saves another user's card (`PUT users/{id}`); the answer replaces the cached user. */
    suspend fun editById(entityId: Long, card: UserRequestBody): Result<User> = fetchSuspend {
        val response = api.put("users/$entityId") { setBody(card) }
        response.requireSuccess()
        response.body<User>().also { saveUser(it) }
    }

    /** Whether the user with [userId] is outside the current user's company. */
    suspend fun isStrangerById(userId: Long): Result<Boolean> = fetchSuspend {
        val response = api.get("users/strangers") {
            url.parameters.appendAll("ids[]", listOf(userId.toString()))
        }
        response.requireSuccess()
        response.body<DataEnvelope<List<Stranger>>>().data.first { it.id == userId }.isStranger
    }

    suspend fun fetchEmployees(pageSize: Int, searchInput: String, nextPage: String?): Result<PagingDataEnvelope<List<User>>> =
        employees.asResult(EmployeesParameters(limit = pageSize, query = searchInput.ifBlank { null }, cursor = nextPage))

    suspend fun searchEmployees(pageSize: Int, query: String): Result<PagingDataEnvelope<List<User>>> =
        fetchEmployees(pageSize, query, null)

    /** Users carrying the group tag [tagId], a page after the user [cursor]. */
    suspend fun fetchUsersByTagId(tagId: Long, pageSize: Int, cursor: Long?): Result<List<User>> = fetchSuspend {
        val response = api.get("group_tags/$tagId/users") {
            parameter("limit", pageSize)
            cursor?.let { parameter("cursor", it) }
        }
        response.requireSuccess()
        response.body<DataEnvelope<List<User>>>().data.also { saveUsers(it) }
    }

    /** Chats the current user shares with [userId], a page at a time. */
    suspend fun fetchSharedChats(userId: Long, pageSize: Int, cursor: String?): Result<PaginateDataEnvelope<ChatSnippet, String>> {
        val parameters = SharedChatsParameters(userId = userId, limit = pageSize, cursor = cursor)
        sharedChats[parameters]?.let { return Result.Success(it) }
        return fetchSuspend {
            val response = api.get("users/$userId/shared_chats") {
                parameter("limit", pageSize)
                parameter("cursor", cursor)
            }
            response.requireSuccess()
            val page = response.body<PaginateDataEnvelope<SharedChat, String>>()
            PaginateDataEnvelope(page.data.map { ChatSnippet(it.id, it.name) }, page.paginate)
                .also { sharedChats[parameters] = it }
        }
    }

    /** A chat as the shared chats page lists it. */
    @Serializable
    private class SharedChat(val id: Long, val name: String? = null)

    private fun HttpResponse.requireSuccess() {
        if (!status.isSuccess()) throw ResponseException(this, request.url.toString())
    }
}
