package com.belbero.repository.chat

import app.store.IdTokenStore
import bridge.dispatchSuspend
import app.cache2.LongKeyCache
import app.cache.CacheControl
import app.cache.getOrLoad
import app.cache.getAndLoadMissing
import app.cache.updateIfPresent
import app.cache.setCached
import app.cache.fetchingRequest
import com.belbero.model.DataEnvelope
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.chat.ChatData
import com.belbero.model.chat.ChatMembership
import com.belbero.model.chat.ChatPermissions
import com.belbero.model.chat.ChatRequest
import com.belbero.model.chat.ChatRole
import com.belbero.model.chat.ChatRoleRequest
import com.belbero.model.chat.PersonalChatPresence
import com.belbero.model.chat.PublicChat
import com.belbero.model.chat.ReadAllRequest
import com.belbero.model.chat.SubTypeChat
import com.belbero.model.images.avatar.AvatarResponse
import com.belbero.socket.SocketClient
import com.belbero.socket.model.ChatEvent
import com.belbero.socket.model.GroupsEvent
import com.belbero.socket.model.MembersEvent
import com.belbero.socket.model.UserEvent
import com.belbero.socket.registerWhenConnected
import app.notification.NotificationKey
import app.collect.SuspendConsumer
import datapoint.CompatibilityMode
import datapoint.DataPoint
import datapoint.NetworkConnectivity
import datapoint.OperationPolicyBuilder
import datapoint.Result
import datapoint.appendBatchResult
import datapoint.consumeAfterMillis
import datapoint.dataPoint
import datapoint.dataPointList
import datapoint.evictImmediately
import datapoint.retryWhenNetwork
import datapoint.suspendCall
import datapoint.suspendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import java.io.File
import java.util.UUID
import kotlin.time.Duration.Companion.hours
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import app.chat3.ListQuery
import app.chat3.getInstance
import request.dsl.addHeaderList

/**
 * Repository responsible for data management of chat data.
 */
class ChatRepository : KoinComponent, SuspendConsumer<Chat> {
    internal val idTokenStore: IdTokenStore by inject()
    internal val httpClient: HttpClient by inject()
    private val socketClient: SocketClient by inject()
    private val connectivity: NetworkConnectivity by inject()

    /**
     * The qualifier is the class's simple name, so it must match the name the cache was registered
     * under.
     */
    internal val chatCache: LongKeyCache<Chat> by inject(named(Chat::class.simpleName ?: ""))
    internal val permissionsCache: LongKeyCache<ChatPermissions> by inject(named(ChatPermissions::class.simpleName ?: ""))
    /**
     * One list of memberships per chat id, holding only the users loaded or added so far.
     */
    internal val membershipsCache: LongKeyCache<List<ChatMembership>> by inject(named("ChatMemberships"))

    /**
     * This [DataPoint] emits the [PublicChat]s that can be browsed.
     */
    val jalreNexDataPoint: DataPoint<ListQuery, List<PublicChat>> =
        dataPoint(httpClient, "preview/public_chats") {
            setLoader(JalreNexFetcher()::invoke)
        }

    /**
     * The backslash keeps "$id" literal in the name instead of interpolating a variable.
     */
    private val chatDataPoint: DataPoint<Long, Chat> = dataPoint(httpClient, "chat/\$id") {
        setLoader(::fetchChat)
        // A failed load carries the cached chat as its data, keeping the error and its code.
        setInterceptError { id, error -> error.copy(data = chatCache.get(id) ?: error.data) }
        setOnSuccess { _, result -> chatCache.put(result.data.id, result.data) }
        consumeAfterMillis(100L)
        // filterNotNull keeps the source silent while the id has no cached chat.
        addFetch("in_memory_by_id", false) { id: Long -> chatCache.getAsync(id).filterNotNull() }
    }

    private val chatsDataPoint: DataPoint<List<Long>, List<Chat>> = dataPointList(httpClient, "chats?ids[]") {
        setLoader(ChatsFetcher2(this@ChatRepository))
        // This batch is fetched only while connectivity is available.
        retryWhenNetwork(connectivity)
        setOnSuccess { _, result -> cacheChats(result.data) }
        setInterceptData { ids, chats -> chats.filter { chat -> chat.id in ids } }
    }

    private val permissionsDataPoint: DataPoint<List<Long>, List<ChatPermissions>> =
        dataPointList(httpClient, "chats/permissions") {
            setLoader(PermissionsFetcher()::invoke)
            setInterceptData { ids, list -> list.filter { permissions -> permissions.chatId in ids } }
            setOnSuccess { _, result -> result.data.forEach { permissionsCache.put(it.chatId, it) } }
            addFetch("cache_fetch", true) { ids: List<Long> ->
                val cached = permissionsCache.getManyAsync(ids)
                // The source emits only when every requested id is cached. For ids [1, 2, 3] with
                // only 1 and 3 cached, mapNotNull yields two items, so the filter drops the
                // emission and the fetch has to supply the rest.
                cached.map { byId -> ids.mapNotNull { byId[it] } }.filter { it.size == ids.size }
            }
        }

    /**
     * Data point of the chat counters, keyed by chat IDs.
     */
    val countersDataPoint: DataPoint<List<Long>, List<ChatCounter>> =
        dataPointList(httpClient, "chats/counters") {
            setLoader(::ChatCountersFetch)
            setInterceptData { ids, counters -> counters.filter { counter -> counter.id in ids } }
        }

    /**
     * Put [model] into the local storage.
     */
    override suspend fun accept(model: Chat) {
        this.chatCache.put(model.id, model)
    }

    /**
     * Return certain chat from the cache.
     *
     * @param chatId ID of the chat that is needed to get.
     *
     * @return [Chat] with ID set to [chatId] or null.
     */
    fun cachedChat(chatId: Long): Chat? {
        return this.chatCache.get(chatId)
    }

    /**
     * Return chat members by specified [chatId] and [userIds].
     *
     * @param chatId ID of the chat where members are needed to return.
     * @param userIds List of user IDs.
     *
     * @return [List] of [ChatMembership] that corresponds to specified [userIds].
     */
    fun cachedMemberships(chatId: Long, userIds: List<Long>): List<ChatMembership> {
        // A chat with no cached list yields an empty result. Users not in the cache are simply
        // absent.
        return membershipsCache.get(chatId)?.filter { userIds.contains(it.userId) }.orEmpty()
    }

    /**
     * Decrement members count of the chat that has [chatId] ID.
     *
     * @param chatId ID of the chat from which members count is needed to be decremented.
     * @param decrement Number of members that need to be subtracted.
     */
    fun decrementMembersCount(chatId: Long, decrement: Int) {
        chatCache.updateIfPresent(chatId) { it.copy(membersCount = it.membersCount - decrement) }
    }

    /**
     * Increase members count of the chat that has [chatId] ID.
     *
     * @param chatId ID of the chat into which members count is needed to be increased.
     * @param increment Number of members that need to be added.
     */
    fun incrementMembersCount(chatId: Long, increment: Int) {
        chatCache.updateIfPresent(chatId) { it.copy(membersCount = it.membersCount + increment) }
    }

    /**
     * Update personal membership state.
     *
     * @param chatId ID of the chat from which membership state is needed to be reassigned.
     * @param isMember Boolean indicator that reassigns membership state in local chat cache.
     */
    fun setMember(chatId: Long, isMember: Boolean) {
        this.chatCache.updateIfPresent(chatId) {
            it.copy(isMember = isMember)
        }
    }

    /**
     * Append [userId] with [role] to chat membership cache.
     *
     * @param chatId ID of the chat into which user membership is needed to append.
     * @param userId ID of the user which is needed to append to membership cache.
     * @param role [ChatRole] of the new appended user.
     */
    fun addMembership(chatId: Long, userId: Long, role: ChatRole) {
        // Merging replaces any existing entry for userId, so a role change overwrites the old role
        // instead of adding a second entry.
        this.membershipsCache.setCached(chatId) { memberships ->
            mergeMemberships(memberships, listOf(ChatMembership(userId, role)))
        }
    }

    /**
     * Update permissions cache with [permissions].
     *
     * @param chatId ID of the chat into which [permissions] needed to put.
     * @param permissions [ChatPermissions] that needed to append to the permissions cache.
     */
    fun putPermissions(chatId: Long, permissions: ChatPermissions) {
        this.permissionsCache.put(chatId, permissions)
    }

    /**
     * Drop the cached permissions of the chat with [chatId], so the next read fetches them again.
     */
    fun removeChatPermissions(chatId: Long) {
        this.permissionsCache.remove(chatId)
    }

    /**
     * Clear all cached chats, permissions and memberships and invalidate all counters.
     */
    fun clear() {
        chatCache.clear()
        permissionsCache.clear()
        membershipsCache.clear()
        // Counters have no cache of their own here, so the data point's entries are invalidated.
        countersDataPoint.evictAll()
    }

    /**
     * Invalidate the cached public chats.
     */
    fun invalidateJalreNex() {
        jalreNexDataPoint.evict(getInstance())
    }

    /**
     * Invalidate cached chat and counter under [chatId].
     */
    fun invalidateChat(chatId: Long) {
        // The chat is removed from the cache, not refreshed. The next read by id goes to the
        // network.
        chatCache.remove(chatId)
        this.invalidateCounter(chatId)
    }

    /**
     * Invalidate only cached counter under [chatId].
     */
    fun invalidateCounter(chatId: Long) {
        // The key is the single-element list, the same key that counter and observeCounter read.
        countersDataPoint.evict(listOf(chatId))
    }

    /**
     * Invalidate cached chat with interlocutor that equals to [userId].
     */
    fun invalidateDialog(userId: Long) {
        // Only the first cached chat with this interlocutor is invalidated.
        chatCache.getAll().values.firstOrNull { it.interlocutorId == userId }?.let {
            invalidateChat(it.id)
        }
    }

    /**
     * Emit the cached chats first, then load the chats that are not cached.
     */
    fun fetchAndLoadByIdsFlow(ids: Collection<Long>): Flow<List<Chat>> = flow {
        // Cached chats are emitted first, and only when at least one is cached.
        val cached = chatCache[ids]
        if (cached.isNotEmpty()) {
            emit(cached.values.toList())
        }

        // Only ids missing from the cache are loaded. The second emission holds just those chats,
        // not the cached ones as well. For ids [1, 2, 3] with 1 cached, it emits [chat 1] and then
        // the chats for [2, 3].
        val localNotPresentIds = ids - cached.keys
        if (localNotPresentIds.isEmpty()) {
            return@flow
        }

        val result = getChats(localNotPresentIds)
        // On a failed load, the flow ends after the cached emission.
        if (result is Result.Success) {
            emit(result.data)
        }
    }

    /**
     * Return whether there are public chats to browse.
     */
    suspend fun canBrowseJalreNex(forced: Boolean): Result<Boolean> {
        if (forced) {
            // Invalidation comes first so that the forced read cannot return what was cached
            // before.
            this.jalreNexDataPoint.evict(getInstance())
        }

        return jalreNexDataPoint.asResult(getInstance()) {
            if (forced) {
                // A forced check caches under a fresh random name for 5000 ms, so the forced
                // answer is never shared with, or served from, another call's entry.
                addEvict(UUID.randomUUID().toString()) { 5000L }
            } else {
                // Unforced checks share one entry kept for 1 hour, which is 3,600,000 ms, and
                // accept relaxed consistency.
                addEvict("reasonably_long") { 1.hours.inWholeMilliseconds }
                setCompatibility(CompatibilityMode.RELAXED)
            }
        }.mapData { it.isNotEmpty() }
    }

    /**
     * Return URL of the meet room of the chat.
     */
    suspend fun meetingRoomUrl(chatId: Long): Result<String> {
        // Local class used only to decode the envelope's url.
        class MeetingRoom(val url: String)

        return suspendCall {
            val response = httpClient.post("chats/$chatId/meet_rooms")
            if (!response.status.isSuccess()) {
                // A non-success status is thrown instead of being decoded as the expected body.
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<MeetingRoom>>().data
        }.mapData { it.url }
    }

    /**
     * Marks all chat messages and reactions as read.
     */
    suspend fun readAllChats(): Result<HttpResponse> {
        val result = suspendCall {
            httpClient.post("read_all") {
                setBody(ReadAllRequest())
            }
        }
        if (result is Result.Success) {
            // Counters are invalidated only when the request succeeded.
            countersDataPoint.evictAll()
        }
        return result
    }

    /**
     * Marks the chat with [chatId] as read, on behalf of [userId] when it is set.
     */
    suspend fun readChat(chatId: Long, userId: Long = -1L): Result<Unit> {
        return suspendRequest({
            val response = httpClient.put("chats/$chatId/read") {
                // -1 is the "no user" value. The user-id header is sent only for other ids.
                if (userId != -1L) {
                    header("user-id", userId)
                }
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            // The counter is invalidated only after a successful read, so the next read fetches
            // the updated value.
            setOnSuccess { invalidateCounter(chatId) }
        }
    }

    /**
     * Upgrades/downgrades membership of user with ID equals to [userId] to specified [role].
     */
    suspend fun updateRole(chatId: Long, userId: Long, role: ChatRole): Result<Unit> {
        return suspendRequest({
            val response = httpClient.patch("chats/$chatId/memberships/$userId") {
                setBody(ChatRoleRequest(role))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            // On success, the membership cache gets the new role for the user, replacing the
            // previous one.
            setOnSuccess { addMembership(chatId, userId, role) }
        }
    }

    /**
     * Marks all chat messages and chat reactions as read in the folder.
     *
     * @param folderId ID of the folder to mark messages as read.
     */
    suspend fun readFolder(folderId: Long): Result<Unit> {
        return suspendCall {
            httpClient.patch("menu/folders/$folderId/read_all")
            Unit
        }
    }

    /**
     * Return the cached chat with ID that equals [chatId], loading it when it is not cached.
     */
    suspend fun fetchOrLoadById(chatId: Long): Result<Chat> {
        // The load runs only when chatCache has no entry for chatId. forceFetch makes that load
        // ignore any result the data point already holds.
        return chatCache.getOrLoad(chatId) { _ ->
            chatDataPoint.asResult(chatId) {
                setCompatibility(CompatibilityMode.DONT_GIVE_A_FUCK)
                evictImmediately()
            }
        }
    }

    /**
     * Return chats that are related to provided [type],
     * [chatId], [query] and [users] filters.
     */
    suspend fun chats(
        count: Int, type: SubTypeChat? = null, chatId: Long? = null,
        query: String? = null, users: List<Long>? = null
    ): Result<List<Chat>> {
        // A new one-shot data point is built per call because the query parameters differ from
        // call to call.
        val chatDataSource: DataPoint<Unit, List<Chat>> = dataPoint(httpClient) {
            // The filters go as ChatsFetcher sends them: type, chat_id, query, per, user_ids[].
            setLoader(ChatsFetcher(type, chatId, query, count, users.orEmpty())::invoke)
            // Every listed chat is written into chatCache.
            setOnSuccess { _, result -> cacheChats(result.data) }
            // Built per call, so its result is never shared with another call.
            evictImmediately()
        }

        return chatDataSource.asResult(Unit)
    }

    /**
     * Return presence of personal chats with the users with [ids].
     */
    suspend fun personalChatPresence(ids: List<Long>): Result<List<PersonalChatPresence>> {
        return suspendCall {
            val response = httpClient.get("users/personal_chats") {
                addHeaderList("ids[]", ids)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<PersonalChatPresence>>>().data
        }
    }

    /**
     * Hides or shows chat with ID that equals to [chatId].
     */
    suspend fun setHidden(chatId: Long, isHidden: Boolean): Result<Unit> {
        return suspendRequest({
            httpClient.put("chats/$chatId/dashboard/states/hidden") {
                setBody(mapOf("value" to isHidden))
            }
            Unit
        }) {
            // Only the data point entry is invalidated. The chatCache entry stays until a refetch
            // stores over it.
            setOnSuccess { chatDataPoint.evict(chatId) }
        }
    }

    /**
     * Bans chat with ID equals to [chatId].
     */
    suspend fun setBanned(chatId: Long, enabled: Boolean): Result<Unit> {
        return suspendRequest({
            httpClient.put("chats/$chatId/dashboard/states/is_banned") {
                setBody(mapOf("value" to enabled))
            }
            Unit
        }) {
            setOnSuccess { chatDataPoint.evict(chatId) }
        }
    }

    /**
     * Archives chat with ID equals to [id].
     */
    suspend fun setArchived(id: Long, isArchived: Boolean = false): Result<Unit> {
        return suspendRequest({
            httpClient.patch("chats/$id") {
                setBody(mapOf("archived" to isArchived))
            }
            Unit
        }) {
            setOnSuccess { chatDataPoint.evict(id) }
        }
    }

    /**
     * Pins chat with ID that equals to [chatId].
     */
    suspend fun setPinned(chatId: Long, pinned: Boolean): Result<Unit> {
        return suspendRequest({
            httpClient.put("chats/$chatId/dashboard/states/is_pinned") {
                setBody(mapOf("value" to pinned))
            }
            Unit
        }) {
            setOnSuccess { chatDataPoint.evict(chatId) }
        }
    }

    /**
     * Return [Chat] under requested [id].
     */
    suspend fun chat(id: Long): Result<Chat> {
        return chatDataPoint.asResult(id)
    }

    /**
     * Create chat with ability to set [data] chat values.
     *
     * @param data [ChatData] that consists of the new chat fields.
     *
     * @return [Result] that wraps newly created [Chat].
     */
    suspend fun createChat(data: ChatData?): Result<Chat> {
        return suspendRequest({
            val response = httpClient.post("chats") {
                setBody(data)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Chat>()
        }) {
            // The created chat goes straight into the cache, so later reads by id need no request.
            setOnSuccess { chatCache.put(it.data.id, it.data) }
        }
    }

    /**
     * Return the chat under [chatId] and keep it updated from the socket events.
     *
     * @return [Flow] which emits [Result] that wraps [Chat].
     */
    fun observeChat(chatId: Long): Flow<Result<Chat>> {
        // This variable is shared by every collector of the returned flow. Until the first success
        // it is null, so UserEvents are matched against a null interlocutorId. After that, they
        // are matched against the interlocutor of the latest loaded chat.
        var lastChat: Chat? = null
        return chatDataPoint.asFlow(chatId) {
            registerWhenConnected(socketClient)
            addCancel(
                "on_socket_event_${GroupsEvent::class.simpleName}}"
            ) {
                socketClient.events(GroupsEvent::class).filter { it.chatId == chatId }
            }
            addCancel(
                "on_socket_event_${MembersEvent::class.simpleName}}"
            ) {
                socketClient.events(MembersEvent::class).filter { it.chatId == chatId }
            }
            addCancel(
                "on_socket_event_${ChatEvent::class.simpleName}}"
            ) {
                socketClient.events(ChatEvent::class).filter { it.trackable.id == chatId }
            }
            addCancel(
                "on_socket_event_${UserEvent::class.simpleName}}"
            ) {
                socketClient.events(UserEvent::class).filter { it.trackable.id == lastChat?.interlocutorId }
            }
        }.onEach { result ->
            if (result is Result.Success) {
                // Kept up to date so that the UserEvent trigger follows a changed interlocutor
                // without rebuilding the flow.
                lastChat = result.data
            }
        }
    }

    /**
     * Return chats under requested [ids].
     */
    suspend fun getChats(ids: List<Long>): Result<List<Chat>> {
        return chatsDataPoint.asResult(ids)
    }

    /**
     * Return chat memberships.
     *
     * @param chatId ID of the chat from which members is needed to return.
     * @param userIds Chat memberships requested by IDs specified by [userIds].
     *
     * @return [Result] that wraps [List] of [ChatMembership] which represents [Chat] members.
     */
    suspend fun fetchMemberships(chatId: Long, userIds: List<Long>): Result<List<ChatMembership>> {
        // An empty id list returns at once and sends no request.
        if (userIds.isEmpty()) {
            return Result.Success(emptyList())
        }

        return suspendRequest({
            val response = httpClient.get("chats/$chatId/memberships") {
                addHeaderList("ids[]", userIds)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<ChatMembership>>>().data
        }) {
            // On failure, the requested users are dropped from the cached list so that stale roles
            // are not served. With users 1, 2, 3 cached and a failed request for [2], the cache
            // keeps 1 and 3.
            setOnError {
                membershipsCache.setCached(chatId) { current ->
                    current.orEmpty().filterNot { it.userId in userIds }
                }
            }
            // On success, entries for the returned users replace their old ones. Users asked for
            // but not returned keep their cached entry.
            setOnSuccess { memberships ->
                membershipsCache.setCached(chatId) { current -> mergeMemberships(current, memberships.data) }
            }
        }
    }

    /**
     * Return chat permissions related to requested [chatId].
     *
     * @param chatId ID of the chat from which permissions will be returned.
     *
     * @return [Result] that wraps [ChatPermissions] of the chat.
     */
    suspend fun permissions(chatId: Long): Result<ChatPermissions?> {
        // Null when the response contains no permissions for the chat.
        return chatsPermissions(listOf(chatId)).mapData { it.firstOrNull() }
    }

    /**
     * Marks the chat with [chatId] as read for the current user.
     */
    suspend fun markChatAsRead(chatId: Long) {
        withContext(Dispatchers.IO) {
            // The counter is invalidated before the bridge command is sent. The token store read
            // and the send run on the IO dispatcher.
            invalidateCounter(chatId)
            NotificationKey(chatId, "chats", idTokenStore.firstValue().id).dispatchSuspend(getKoin())
        }
    }

    /**
     * Return chat permissions related to requested [chatIds].
     *
     * @param chatIds IDs of the chats from which permissions will be returned.
     *
     * @return [Result] that wraps [List] of [ChatPermissions].
     */
    suspend fun chatsPermissions(chatIds: List<Long>): Result<List<ChatPermissions>> {
        return permissionsCache.getAndLoadMissing(chatIds) { ids ->
            permissionsDataPoint.asResult(ids)
        }
    }

    /**
     * Return chat permissions related to requested [chatId] and keep them updated from the socket events.
     *
     * @param chatId ID of the chat from which permissions will be returned.
     *
     * @return [Flow] that wraps [Result] which represents chat [ChatPermissions].
     */
    fun chatPermissionsFlow(chatId: Long): Flow<Result<ChatPermissions>> {
        return permissionsDataPoint.asFlow(listOf(chatId)) {
            registerWhenConnected(socketClient)
            addCancel(
                "on_socket_event_${GroupsEvent::class.simpleName}}"
            ) {
                socketClient.events(GroupsEvent::class).filter { it.chatId == chatId }
            }
            addCancel(
                "on_socket_event_${MembersEvent::class.simpleName}}"
            ) {
                socketClient.events(MembersEvent::class).filter { it.chatId == chatId }
            }
        }.map { result ->
            result.mapData { list -> list.firstOrNull { it.chatId == chatId } ?: ChatPermissions(chatId, emptyList()) }
        }
    }

    /**
     * Return chat permissions for [chatIds], following [cacheControl].
     */
    fun retrieveChatsPermissions(
        chatIds: Collection<Long>,
        cacheControl: CacheControl,
        config: OperationPolicyBuilder<List<Long>, List<ChatPermissions>>.() -> Unit
    ): Flow<List<ChatPermissions>> {
        return fetchingRequest(chatIds, cacheControl, { ids -> permissionsCache[ids] }) { ids ->
            permissionsDataPoint.asResult(ids, config)
        }
    }

    /**
     * Replace the memberships in [current] that belong to the users of [updated] and append [updated].
     */
    internal fun mergeMemberships(
        current: List<ChatMembership>?,
        updated: List<ChatMembership>
    ): List<ChatMembership> {
        // A null or empty current list is replaced outright. Otherwise, other users keep their
        // order and the updated entries are appended at the end. With current [u1, u2] and updated
        // [u2'], the result is [u1, u2'].
        if (current.isNullOrEmpty()) {
            return updated
        }
        val merged = current.toMutableList()
        val updatedUserIds = updated.map { it.userId }
        // Removing by userId before adding keeps at most one entry per user from current.
        // Duplicates inside updated are kept as given.
        merged.removeAll { updatedUserIds.contains(it.userId) }
        merged.addAll(updated)
        return merged
    }

    /**
     * Put all [chats] into the local storage.
     */
    suspend fun cacheChats(chats: List<Chat>) {
        // With duplicate ids, associateBy keeps the last chat for each id.
        chats.associateBy { it.id }.let { cachedChats ->
            chatCache.putAll(cachedChats)
        }
    }

    /**
     * Return the counter of the chat with [id]; an empty counter when the server returns none.
     */
    suspend fun counter(id: Long): Result<ChatCounter> {
        return countersDataPoint.asResult(listOf(id)).mapData { counters ->
            counters.firstOrNull { it.id == id } ?: ChatCounter(id)
        }
    }

    /**
     * Return the counter of the chat with [chatId], refreshed on socket reconnects.
     */
    fun observeCounter(chatId: Long): Flow<Result<ChatCounter>> {
        return countersDataPoint.asFlow(listOf(chatId)) {
            // Each collection fetches again instead of reusing a stored counter.
            evictImmediately()
            registerWhenConnected(socketClient)
        }.map { result ->
            // As counter(): an empty counter when the server returns none (a chat one is not in).
            result.mapData { it.firstOrNull() ?: ChatCounter(chatId) }
        }
    }

    /**
     * Return counters of the chats with [ids].
     */
    suspend fun getChatCounters(ids: List<Long>): Result<List<ChatCounter>> {
        if (ids.isEmpty()) {
            return Result.Success(emptyList())
        }
        return countersDataPoint.asResult(ids)
    }

    /**
     * Create dialogs with the users with [userIds], stopping at the first failure.
     *
     * @return [Result] that wraps IDs of the created chats.
     */
    suspend fun createDialogs(userIds: List<Long>): Result<List<Long>> {
        // Once a step fails, the remaining users are skipped and the error is returned. Chats
        // created before the failure stay created. For users [1, 2, 3] where 2 fails, 1 gets a
        // chat and 3 is never tried.
        var result: Result<List<Long>> = Result.Success(emptyList())
        for (userId in userIds) {
            if (result is Result.Error) {
                continue
            }
            val created = createChat(ChatRequest.dialog(userId)).mapData { it.id }
            // accumulate combines the ids created so far with this step's result.
            result = result.appendBatchResult(created)
        }
        return result
    }

    /**
     * Edit the chat with [chatId] with values of [request].
     */
    suspend fun editChat(chatId: Long, request: ChatRequest): Result<Chat> {
        return suspendRequest({
            val response = httpClient.put("chats/$chatId") {
                setBody(request)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Chat>()
        }) {
            // The edited chat returned by the server replaces the cached one.
            setOnSuccess { chatCache.put(it.data.id, it.data) }
        }
    }

    /**
     * Return chats under [ids], loading only the ones that are not cached.
     */
    suspend fun retrieveByIds(ids: List<Long>): Result<List<Chat>> {
        return chatCache.getAndLoadMissing(ids) { missing ->
            chatsDataPoint.asResult(missing)
        }
    }

    /**
     * Emit the cached chats first, then load all chats under [ids] and cache them.
     */
    fun fetchThenLoadByIdsFlow(ids: Collection<Long>): Flow<List<Chat>> = flow {
        // The cached chats are always emitted first, even when that list is empty.
        emit(chatCache[ids].values.toList())

        // With no ids, a second empty list is emitted and no request is sent.
        if (ids.isEmpty()) {
            emit(emptyList())
            return@flow
        }

        // Every id is reloaded, cached or not. The fresh list is emitted before it is written to
        // the cache.
        val result = getChats(ids.toList())
        if (result !is Result.Success) {
            return@flow
        }
        emit(result.data)
        cacheChats(result.data)
    }

    /**
     * Return the cached personal chat with the user with [userId], creating it when there is none.
     */
    suspend fun findOrCreateDialog(userId: Long): Result<Chat> {
        // Only personal chats count. The first cached match wins, and a new dialog is created only
        // when none is cached.
        val dialog = chatCache.getAll().values.firstOrNull {
            it.interlocutorId == userId && it.personal
        }
        if (dialog != null) {
            return Result.Success(dialog)
        }
        return createChat(ChatRequest.dialog(userId))
    }

    /**
     * Upload [file] as avatar of the chat with [chatId].
     *
     * @return [Result] that wraps the new avatar image.
     */
    suspend fun changeAvatar(chatId: Long, file: File): Result<String> {
        val result = suspendCall {
            val response = httpClient.put("chats/$chatId/avatar") {
                header("X-Multipart", "true")
                setBody(MultiPartFormDataContent(formData {
                    // The whole file is read into memory before upload.
                    append("image", file.readBytes(), Headers.build {
                        append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                    })
                }))
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<AvatarResponse>().image
        }
        if (result is Result.Success) {
            // The cached chat's avatar is replaced with the returned image value only on success.
            chatCache.updateIfPresent(chatId) { chat -> chat.copy(avatarUrl = result.data) }
        }
        if (result is Result.Error) {
            // The error is printed and still returned to the caller.
            result.error.printStackTrace()
        }
        return result
    }

    /**
     * Map the data of the result, dropping blank messages.
     */
    private inline fun <T, R> Result<T>.mapData(transform: (T) -> R): Result<R> = when (this) {
        is Result.Success -> Result.Success(transform(data), code, message?.takeUnless { it.isBlank() })
        is Result.Error -> Result.Error(
            error, data?.let(transform), apiErrors, code, message?.takeUnless { it.isBlank() }
        )
        is Result.Loading -> Result.Loading(data?.let(transform))
    }
}
