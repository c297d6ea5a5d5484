/*
 * Keeps a user's message drafts and scheduled drafts reachable by chat and by thread message,
 * using HTTP calls, a local draft store and four in-memory mapping caches. Reads check the
 * cheapest source first, which is a mapping cache or the local store, and only then go to the
 * server. Each successful server answer is written back into the caches. Every draft page fetched
 * through getDrafts is stored locally and then fed into accept, which keeps the chat and message
 * mappings in line with it. Deletion and cache clearing go through evictDraft, clearCaches and
 * clearScheduledCaches, and two atomic version fields can short-circuit the count requests that
 * socket events trigger.
 */
package app.draft

import app.cache.CacheControl
import app.cache.fetchingRequest
import app.cache.getAndLoadMissing
import com.belbero.draft.ChatToDraft
import com.belbero.draft.ChatToScheduleds
import com.belbero.draft.Draft
import com.belbero.draft.Drafts
import com.belbero.draft.DraftsCounter
import com.belbero.draft.MessageToDraft
import com.belbero.draft.MessageToScheduleds
import com.belbero.draft.SingleDraftResponse
import com.belbero.model.PaginateDataEnvelope
import com.belbero.socket.SocketClient
import app.collect.SuspendConsumer
import datapoint.DataPoint
import datapoint.OperationPolicyBuilder
import datapoint.Result
import datapoint.applyRetryDelay
import datapoint.dataPoint
import datapoint.fetchSuspend
import datapoint.fetchSuspendWhen
import datapoint.retryUntilSuccess
import datastore.draft.DraftDataStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.atomicfu.atomic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.store.IdTokenStore
import app.store.latestId
import app.phone.isIntDefined
import app.phone.isLongDefined

/**
 * Implements SuspendConsumer so that drafts passed to accept update the mapping caches; the
 * dependencies come from Koin through inject, which resolves each one lazily on first use.
 */
class DraftsRepository() : KoinComponent, SuspendConsumer<Draft> {


    internal val apiClient by inject<HttpClient>()
    private val socketClient by inject<SocketClient>()
    internal val session by inject<IdTokenStore>()
    internal val localDb by inject<DraftDataStore>()

    /**
     * Keyed by chat id and holding one ChatToDraft per chat; written through cacheChatDraftFor and
     * read by the chat loader's cache fetch and by retrieveChatDraft.
     */
    private val chatToDraftCache by createChatDrafts(this)

    /**
     * Keyed by chat id and holding the set of scheduled draft ids; evictDraft removes a chat's
     * entry here whenever it removes that chat's plain draft mapping.
     */
    private val chatToScheduledsCache by createChatScheduleds(this)
    /**
     * Keyed by thread message id; only cacheMessageDraftFor writes it, and only after an
     * isLongDefined check on the id.
     */
    private val messageToDraftCache by createMessageDrafts(this)

    /**
     * Keyed by thread message id and holding scheduled draft id sets, which are written by
     * retrieveScheduledsToMessages and extended by accept.
     */
    private val messageToScheduledsCache by createMessageScheduleds(this)

    // -1 means the count is not known yet
    private val _draftsVersion = atomic(-1)
    /**
     * Unlike the drafts version, this one is written by getScheduledCount after each successful
     * fetch.
     */
    private val _scheduledVersion = atomic(-1)

    /**
     * Batch loader for chat-to-draft mappings. Each successful result is cached per chat, and
     * entries whose chat id fails isLongDefined are skipped.
     */
    val chatDraftsLoader: DataPoint<List<Long>, List<ChatToDraft>> = dataPoint(apiClient) {
        // onSuccess receives the loader's envelope and walks its data list, so every mapping the
        // server returns is cached before callers see it.
        setLoader { chatsIds, _ -> RetrieveChatDrafts(chatsIds, apiClient)() }
        setOnSuccess { _, drafts ->
            drafts.data.forEach { draft -> cacheChatDraftFor(draft) }
        }
        // Served from the cache only once every requested chat is present
        addFetch("cache_fetch", true) { parameter ->
            chatToDraftCache.getManyAsync(parameter)
                .filter { cached -> cached.keys.containsAll(parameter) }
                .map { cached -> cached.values.toList() }
        }
        retryUntilSuccess()
    }

    /**
     * Emits the drafts count once on start and again after every socket event, whatever kind of
     * event it is; a failed lookup emits nothing. getDraftsCount does not store what it fetches,
     * so each event causes a request unless the drafts version already passes isIntDefined.
     */
    fun draftsCountFlow(): Flow<Int> = channelFlow {
        socketClient.collectEvents {
            val result = getDraftsCount()
            if (result is Result.Success) {
                // send is used because this block runs in a channelFlow producer; the onStart emit
                // below happens before this producer starts collecting events.
                send(result.value)
            }
        }
    }.onStart {
        val result = getDraftsCount()
        if (result is Result.Success) {
            emit(result.value)
        }
    }

    /**
     * Same shape as draftsCountFlow. After the first successful fetch, though, getScheduledCount
     * returns the stored version without a request for as long as it passes isIntDefined.
     * resetVersions and clearCaches set it back to -1.
     */
    fun scheduledCountFlow(): Flow<Int> = channelFlow {
        socketClient.collectEvents {
            val result = getScheduledCount()
            if (result is Result.Success) {
                send(result.value)
            }
        }
    }.onStart {
        val result = getScheduledCount()
        if (result is Result.Success) {
            emit(result.value)
        }
    }

    /**
     * Puts both counters back to the not-known value -1; it is also called from clearCaches, and
     * the mapping caches are left as they are.
     */
    fun resetVersions() {
        setDraftsVersion(-1)
        setScheduledVersion(-1)
    }

    /**
     * Empties all four mapping caches and resets both counters, but leaves the local draft store
     * untouched.
     */
    fun clearCaches() {
        chatToDraftCache.clear()
        messageToDraftCache.clear()
        chatToScheduledsCache.clear()
        messageToScheduledsCache.clear()
        resetVersions()
    }

    /**
     * Searches the caches in a fixed order and stops at the first hit: a plain draft mapping for a
     * chat, then one for a message, then a scheduled set for a chat, then one for a message. Only
     * the first matching entry in a cache is removed.
     */
    fun evictDraft(draftId: Long, forcedEvict: Boolean) {
        chatToDraftCache.getAll().entries.find { (_, v) -> v.draftId == draftId }?.let {
            // The chat's scheduled set is dropped too, so the next read fetches both mappings for
            // that chat again.
            chatToDraftCache.remove(it.key)
            chatToScheduledsCache.remove(it.key)
            return
        }
        messageToDraftCache.getAll().entries.find { (_, v) -> v.draftId == draftId }?.let {
            messageToDraftCache.remove(it.key)
            messageToScheduledsCache.remove(it.key)
            return
        }
        // A scheduled hit drops the whole set rather than removing one id, so the next read
        // fetches the set again in full.
        chatToScheduledsCache.getAll().entries.find { (_, v) -> draftId in v.draftIds }?.let {
            chatToScheduledsCache.remove(it.key)
            return
        }
        messageToScheduledsCache.getAll().entries.find { (_, v) -> draftId in v.draftIds }?.let {
            messageToScheduledsCache.remove(it.key)
            return
        }
        // The id is in no cache: a forced eviction drops all scheduled mappings
        if (forcedEvict) {
            chatToScheduledsCache.clear()
            messageToScheduledsCache.clear()
        }
    }


    /**
     * Fetches one page of drafts, stores it in the local store for the current session's user, and
     * returns the stored drafts in place of the raw page. For example, cursor null, pageSize 20
     * and isScheduledType true give drafts?limit=20&type=scheduled, because Ktor's parameter skips
     * null values.
     */
    suspend fun getDrafts(
        cursor: Long?,
        pageSize:Int,
        isScheduledType:Boolean
    ): Result<PaginateDataEnvelope<Draft, Long>> {
        val response = fetchSuspend {
            val httpResponse = apiClient.get("drafts") {
                parameter("cursor", cursor)
                parameter("limit", pageSize)
                if (isScheduledType){
                    parameter("type","scheduled")
                }
            }
            // A non-success status becomes a thrown ResponseException instead of an attempt to
            // parse the body as a page.
            if (!httpResponse.status.isSuccess()) {
                throw ResponseException(httpResponse, httpResponse.request.url.toString())
            }
            httpResponse.body<PaginateDataEnvelope<Draft, Long>>()
        }
        // The page is stored locally and the stored drafts are returned in its place
        val result: Result<PaginateDataEnvelope<Draft, Long>> = when (response) {
            is Result.Success -> Result.Success(
                response.value.copy(data = localDb.upsertOrReplaceLatest(session.latestId(), response.value.data)),
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                response.error,
                response.data?.let { envelope ->
                    envelope.copy(data = localDb.upsertOrReplaceLatest(session.latestId(), envelope.data))
                },
                response.apiErrors,
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(
                response.data?.let { envelope ->
                    envelope.copy(data = localDb.upsertOrReplaceLatest(session.latestId(), envelope.data))
                }
            )
        }
        // Only a full success feeds accept. Drafts carried by Error or Loading are stored locally
        // but leave the mapping caches alone. Every case also turns a blank message into null.
        if (result is Result.Success) {
            result.value.data.forEach { accept(it) }
        }
        return result
    }

    /**
     * When the stored drafts version passes isIntDefined, it is returned as the count and no request
     * is made.
     */
    suspend fun getDraftsCount():Result<Int>{
        // On the request path the fetched count is returned without being written to the drafts
        // version.
        if (getDraftsVersion().isIntDefined()){
            return Result.Success(getDraftsVersion())
        }else{
            return fetchSuspend {
                // drafts/read_info answers with both counts; this path reads draftsCount from it.
                val response = apiClient.get("drafts/read_info")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DraftsCounter>().data.draftsCount
            }
        }

    }
    /**
     * A successful fetch is stored as the scheduled version. The next call returns it without a
     * request whenever it passes isIntDefined.
     */
    suspend fun getScheduledCount():Result<Int>{
        if (getScheduledVersion().isIntDefined()){
            return Result.Success(getScheduledVersion())
        }
        val result = fetchSuspend {
            val response = apiClient.get("drafts/read_info")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            // Same endpoint as getDraftsCount, reading scheduledCount instead.
            response.body<DraftsCounter>().data.scheduledCount
        }
        if (result is Result.Success) {
            setScheduledVersion(result.value)
        }
        return result
    }

    /**
     * Asks for one draft through the ids[] filter on the drafts list endpoint and picks it out by
     * id; if the response lacks that id, first throws inside the fetchSuspend block. The local
     * store is not updated here.
     */
    suspend fun loadDraft(draftId: Long): Result<Draft> {
        return fetchSuspend {
            val response = apiClient.get("drafts"){
                parameter("ids[]",draftId)
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Drafts>().first { it.draftId == draftId }
        }
    }

    /**
     * Looks in the local store for the current user first. On a miss it resolves the chat to a
     * draft id through retrieveChatDraft and then loads that draft from the server. A mapping with
     * a null draftId yields a success with null, meaning the chat has no draft. Only loadDraft's
     * data is kept, not its status.
     */
    suspend fun obtainChatDraft(chatId: Long): Result<Draft?> {
        val result = localDb.findDraft(session.latestId()){
            it.chatId == chatId
        }
        if (result != null){
            return Result.Success(result)
        }
        return when (val response = retrieveChatDraft(chatId)) {
            is Result.Success -> Result.Success(
                response.value.draftId?.let { loadDraft(it).data },
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                response.error,
                response.data?.draftId?.let { loadDraft(it).data },
                response.apiErrors,
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(response.data?.draftId?.let { loadDraft(it).data })
        }
    }

    /**
     * Checks the local store for the current user first, then falls back to loadDraft; a draft
     * loaded from the server is not written to the store here.
     */
    suspend fun obtainDraft(draftId: Long): Result<Draft> {
        val result = localDb.findDraft(session.latestId()){
            it.draftId == draftId
        }
        if (result == null){
            return loadDraft(draftId)
        }else{
            return Result.Success(result)
        }
    }

    /**
     * Same lookup chain as obtainChatDraft, but matched on the thread message id and resolved
     * through retrieveMessageDraft.
     */
    suspend fun obtainThreadDraft(messageId: Long): Result<Draft?> {
        val result = localDb.findDraft(session.latestId()){
            it.threadMessageId == messageId
        }
        if (result != null){
            return Result.Success(result)
        }
        return when (val response = retrieveMessageDraft(messageId)) {
            is Result.Success -> Result.Success(
                response.value.draftId?.let { loadDraft(it).data },
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                response.error,
                response.data?.draftId?.let { loadDraft(it).data },
                response.apiErrors,
                response.code,
                response.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(response.data?.draftId?.let { loadDraft(it).data })
        }
    }

    /**
     * Sends the draft through PutOrPostDraftLambda; on success SavedDraftHandler is invoked with
     * this repository, and applyRetryDelay is added to the operation policy.
     */
    suspend fun createDraft(draft: Draft):Result<SingleDraftResponse>{
        return fetchSuspendWhen({ PutOrPostDraftLambda(draft, this).invoke() }) {
            setOnSuccess(SavedDraftHandler(this@DraftsRepository)::invoke)
            applyRetryDelay()
        }
    }

    /**
     * Sends a DELETE for the draft and, on success, evicts it with forcedEvict true, so an id that
     * no cache holds still clears both scheduled caches.
     */
    suspend fun deleteDraft(draftId: Long):Result<Unit>{
        return fetchSuspendWhen({
            apiClient.delete("drafts/$draftId")
        }) {
            setOnSuccess { evictDraft(draftId, true) }
        }
    }
    /**
     * Returns a Flow in which fetchingRequest picks between the cache read and the network load
     * according to cacheControl; the caller's load block configures the chatDraftsLoader policy
     * for this request only.
     */
    suspend fun retrieveDraftsToChats(
        chatsIds:Collection<Long>,
        cacheControl:CacheControl,
        load: OperationPolicyBuilder<List<Long>, List<ChatToDraft>>.() -> Unit):Flow<List<ChatToDraft>>{
        return fetchingRequest(
            chatsIds,cacheControl,{ ids ->
                chatToDraftCache[ids]
            },{ ids ->
                chatDraftsLoader.asResult(ids, load)
            }
        )
    }

    /**
     * Fetched mappings are cached only on success, and only for message ids that pass isLongDefined.
     */
    suspend fun retrieveDraftsToMessages(messagesIds:List<Long>):Result<List<MessageToDraft>>{
        return messageToDraftCache.getAndLoadMissing(messagesIds) { ids ->
            val response = fetchSuspend { RetrieveDraftsToMessagesLambda(this, ids).invoke() }
            if (response is Result.Success){
                response.value.forEach { draft ->
                    cacheMessageDraftFor(draft)
                }
            }
            response
        }
    }


    /**
     * A cache hit returns at once; otherwise the shared loader runs for this single chat. An empty
     * answer becomes ChatToDraft(chatId, null), so a chat without a draft still yields a mapping,
     * and that placeholder is returned but not cached here.
     */
    suspend fun retrieveChatDraft(chatId: Long):Result<ChatToDraft>{
        chatToDraftCache.get(chatId)?.let { return Result.Success(it) }
        val result = chatDraftsLoader.asResult(listOf(chatId))

        return when (result) {
            is Result.Success -> Result.Success(
                result.value.firstOrNull() ?: ChatToDraft(chatId, null),
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.firstOrNull() ?: ChatToDraft(chatId, null) },
                result.apiErrors,
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(result.data?.let { it.firstOrNull() ?: ChatToDraft(chatId, null) })
        }
    }

    /**
     * Has no separate cache check because retrieveDraftsToMessages already goes through
     * messageToDraftCache; an empty answer becomes MessageToDraft(messageId, null).
     */
    suspend fun retrieveMessageDraft(messageId:Long):Result<MessageToDraft>{
       val result = retrieveDraftsToMessages(listOf(messageId))

        return when (result){
            is Result.Success -> Result.Success(
                result.value.firstOrNull() ?: MessageToDraft(messageId, null),
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.firstOrNull() ?: MessageToDraft(messageId, null) },
                result.apiErrors,
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(result.data?.let { it.firstOrNull() ?: MessageToDraft(messageId, null) })
        }
    }

    /**
     * Wraps retrieveScheduledToChats for one chat. An empty answer becomes a mapping with an empty
     * id set, and every case turns blank messages into null.
     */
    suspend fun retrieveScheduledToChat(chatId: Long):Result<ChatToScheduleds>{
        return when (val result = retrieveScheduledToChats(listOf(chatId))){
            is Result.Success -> Result.Success(
                result.value.firstOrNull() ?: ChatToScheduleds(chatId, emptySet()),
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.firstOrNull() ?: ChatToScheduleds(chatId, emptySet()) },
                result.apiErrors,
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(result.data?.let { it.firstOrNull() ?: ChatToScheduleds(chatId, emptySet()) })
        }

    }

    private fun getScheduledVersion() = _scheduledVersion.value
    private fun getDraftsVersion() = _draftsVersion.value
    /**
     * Drops mappings whose message id fails isLongDefined, so such ids are never cached and are
     * asked for again on each read.
     */
    private fun cacheMessageDraftFor(draft: MessageToDraft) {
        if (draft.messageId.isLongDefined()) {
            messageToDraftCache.put(draft.messageId, draft)
        }
    }
    /**
     * Clears only the scheduled mappings; the plain draft caches and both counters stay.
     */
    fun clearScheduledCaches() {
        chatToScheduledsCache.clear()
        messageToScheduledsCache.clear()
    }
    /**
     * Each successful entry is cached under its chat id with no isLongDefined check.
     */
    suspend fun retrieveScheduledToChats(chatsIds:List<Long>):Result<List<ChatToScheduleds>>{
        return chatToScheduledsCache.getAndLoadMissing(chatsIds) { ids ->
            val response = fetchSuspend { RetrieveScheduledToChatsLambda(this, ids).invoke() }
            if (response is Result.Success) {
                response.value.forEach { scheduleds ->
                    chatToScheduledsCache.put(scheduleds.chatId, scheduleds)
                }
            }
            response
        }
    }

    /**
     * Single-message form of retrieveScheduledsToMessages that defaults to an empty id set when
     * the server returns nothing for the message.
     */
    suspend fun retrieveScheduledsToMessage(messageId: Long):Result<MessageToScheduleds>{
       return when(val result = retrieveScheduledsToMessages(listOf(messageId))){
            is Result.Success -> Result.Success(
                result.value.firstOrNull() ?: MessageToScheduleds(messageId, emptySet()),
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Error -> Result.Error(
                result.error,
                result.data?.let { it.firstOrNull() ?: MessageToScheduleds(messageId, emptySet()) },
                result.apiErrors,
                result.code,
                result.message?.takeUnless { it.isBlank() },
            )
            is Result.Loading -> Result.Loading(result.data?.let { it.firstOrNull() ?: MessageToScheduleds(messageId, emptySet()) })
        }
    }
    /**
     * Each successful entry is cached under its message id with no isLongDefined check.
     */
    suspend fun retrieveScheduledsToMessages(messagesIds:List<Long>):Result<List<MessageToScheduleds>>{
        return messageToScheduledsCache.getAndLoadMissing(messagesIds) { ids ->
            val response = fetchSuspend { RetrieveScheduledsToMessages(this, ids).invoke() }
            if (response is Result.Success){
                response.value.forEach { scheduled ->
                    messageToScheduledsCache.put(scheduled.messageId, scheduled)
                }
            }
            response
        }
    }

    /**
     * Branch order matters. A draft whose chat id passes isLongDefined is recorded only against its
     * chat, never against its thread message. A scheduled draft is appended only to a mapping that
     * is already cached. If none is cached, nothing is created, and the next read fetches the full
     * set. Adding an id that is already in the set leaves the set unchanged.
     */
    override suspend fun accept(model: Draft) {
        // This branch does not check draftId, so the chat mapping is cached with whatever draftId
        // the model carries.
        if (model.chatId.isLongDefined() && !model.isScheduled) {
            cacheChatDraftFor(ChatToDraft(model.chatId, model.draftId))
        }else if (model.chatId.isLongDefined() && model.draftId.isLongDefined() && model.isScheduled) {
            val scheduleds = chatToScheduledsCache.get(model.chatId) ?: return
            chatToScheduledsCache.put(model.chatId,scheduleds.copy(draftIds = scheduleds.draftIds + model.draftId!!))
        }else if (model.threadMessageId.isLongDefined() && !model.isScheduled) {
            cacheMessageDraftFor(
                MessageToDraft(model.threadMessageId, model.draftId)
            )
        }else if (model.threadMessageId.isLongDefined() && model.draftId.isLongDefined() && model.isScheduled) {
            val scheduleds = messageToScheduledsCache.get(model.threadMessageId) ?: return
            messageToScheduledsCache.put(
                model.threadMessageId,
                scheduleds.copy(
                    draftIds = scheduleds.draftIds + model.draftId!!),
            )
        }
    }
    /**
     * Shared by the chat loader's onSuccess and by accept, and skips chat ids that fail
     * isLongDefined.
     */
    internal fun cacheChatDraftFor(draft: ChatToDraft) {
        if (draft.chatId.isLongDefined()) {
            chatToDraftCache.put(draft.chatId, draft)
        }
    }

    private fun setDraftsVersion(version: Int) {
        _draftsVersion.value = version
    }

    private fun setScheduledVersion(version: Int) {
        _scheduledVersion.value = version
    }

    private companion object
}
