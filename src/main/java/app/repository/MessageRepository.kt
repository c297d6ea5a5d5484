/*
 * Wraps the chat server's message endpoints and keeps two local caches keyed by message id: full
 * messages and lighter event payloads. Server calls go through fetchSuspend or fetchSuspendWith,
 * and each one turns a non-success status into a ResponseException inside its block. Successful
 * writes then patch or evict the cached copy, so later cache-first reads see the change. Caching a
 * message also stores a payload built from it, which is the data observeLatestChatMessage watches.
 * Evicting or clearing messages leaves the payload cache untouched, and the payload cache is only
 * emptied one id at a time through evictPayload.
 */
package app.repository

import app.cache.getAndLoadMissing
import app.cache.getOrLoad
import app.cache.updateIfPresent
import app.cache2.LongKeyCache
import app.di5.UserRepository
import com.belbero.model.DataEnvelope
import com.belbero.model.attachment.AttachWithText
import com.belbero.model.emoji.ReactionRequest
import com.belbero.model.message.ButtonClick
import com.belbero.model.message.Message
import com.belbero.model.message.ParentMessage
import com.belbero.socket.model.MessageEventPayload
import datapoint.DataPointBuilder
import datapoint.Result
import datapoint.dataPoint
import datapoint.evictImmediately
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith
import datapoint.retryUntilSuccess
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.mapNotNull
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import request.dsl.addObjectHeader

class MessageRepository : KoinComponent {
    private val apiClient: HttpClient by inject()
    private val userRepository: UserRepository by inject()
    /**
     * The two caches share a type and are told apart by a Koin qualifier made from each model
     * class's qualified name.
     */
    private val messageCache: LongKeyCache<Message> by inject(named(Message::class.qualifiedName.orEmpty()))
    private val payloadCache: LongKeyCache<MessageEventPayload> by inject(named(MessageEventPayload::class.qualifiedName.orEmpty()))
    /**
     * Single-message loads go through this store, which createMessageDataPoint configures; each
     * load it completes is also written into messageCache.
     */
    private val messageStore = dataPoint<Long, Message>(apiClient) { createMessageDataPoint(this) }
    val messageFetcher = RemoteMessageRepository(this, apiClient, userRepository)

    suspend fun getReadUserIds(messageId: Long): Result<List<Long>> {
        return fetchSuspend {
            val response = apiClient.get("messages/$messageId/read_member_ids")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<List<Long>>()
        }
    }

    /**
     * A perPage value is sent as the "per" query parameter, direction goes as a header rather than
     * a parameter, and an imageId of 0 or less leaves image_id out of the request; the list is
     * unwrapped from the envelope's data field.
     */
    suspend fun getImageAttachments(
        chatId: Long,
        direction: String,
        perPage: Int,
        imageId: Long,
    ): Result<List<AttachWithText>> {
        return fetchSuspend {
            val response =
                apiClient.get("chats/$chatId/images") {
                    parameter("per", perPage)
                    addObjectHeader("direction", direction)
                    if (imageId > 0L) {
                        parameter("image_id", imageId)
                    }
                }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<DataEnvelope<List<AttachWithText>>>().data
        }
    }

    private fun createMessageDataPoint(builder: DataPointBuilder<Long, Message>) {
        builder.setLoader { messageId: Long, client: HttpClient ->
            val response = client.get("messages/$messageId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Message>()
        }
        // Writing the loaded message here means getMessage and fetchByIdOrLoad also fill the cache
        // read by observeMessages, retrieveByIds and getParentMessages.
        builder.setOnSuccess { _, result ->
            messageCache.put(result.data.id, result.data)
        }
        builder.retryUntilSuccess()
        builder.evictImmediately()
    }

    /**
     * Always goes to messageStore without checking messageCache first, unlike fetchByIdOrLoad.
     */
    suspend fun getMessage(messageId: Long): Result<Message> {
        return messageStore.asResult(messageId)
    }

    // Emits the cached messages first, then loads only the ones missing from the cache.
    fun observeMessages(messageIds: Collection<Long>): Flow<List<Message>> =
        flow {
            val cached = messageCache[messageIds]
            if (cached.values.isNotEmpty()) {
                emit(cached.values.toList())
            }

            // For ids [1, 2, 3] with 1 and 3 cached, the flow emits [m1, m3] and then [m2] alone,
            // so the second emission holds only the loaded messages. A failed load emits nothing
            // more.
            if (cached.values.size == messageIds.size) {
                return@flow
            }

            val missing = messageIds.filter { id -> id !in cached }
            val result = messageFetcher.byIds(missing, true)
            if (result is Result.Success) {
                emit(result.data)
            }
        }

    /**
     * Each emission of the payload map yields the payload with the highest messageId in this chat,
     * and a chat with no payloads yields nothing. Because distinctness is judged by messageId, a
     * later change to that same payload, such as deletedAt, is not emitted again. For example,
     * with ids 10 and 12 present, adding 11 emits nothing.
     */
    internal fun observeLatestChatMessage(chatId: Long): Flow<MessageEventPayload> =
        payloadCache.getAllAsync()
            .mapNotNull { payloads ->
                payloads.values
                    .filter { payload -> payload.chatId == chatId }
                    .maxByOrNull { payload -> payload.messageId }
            }
            .distinctUntilChangedBy { payload -> payload.messageId }

    /**
     * The default of -1 leaves message_id out of the request, and unread=true is sent in every
     * case.
     */
    suspend fun markUnread(
        chatId: Long,
        messageId: Long = -1L,
    ): Result<Unit> {
        return fetchSuspend {
            val response =
                apiClient.put("chats/$chatId/mark") {
                    if (messageId > 0L) {
                        parameter("message_id", messageId)
                    }
                    parameter("unread", true)
                }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }
    }

    fun getParentMessages(
        chatId: Long,
        messageIds: List<Long>,
    ): Flow<List<ParentMessage>> {
        if (messageIds.isEmpty()) {
            return emptyFlow()
        }

        return flow {
            // A cached message whose author findUser cannot resolve is dropped here, so it counts
            // as missing and is loaded again below.
            val cached =
                messageCache[messageIds]
                    .values
                    .mapNotNull { message ->
                        userRepository.findUser(message.userId)?.let(message::asParentMessage)
                    }

            // Unlike observeMessages, this emits even when nothing was cached, so collectors first
            // see an empty list.
            emit(cached)

            if (cached.size == messageIds.size) {
                return@flow
            }

            // For ids [4, 7] where only 4 resolved, this leaves [7]; list minus set keeps the
            // order of the request.
            val missingIds = messageIds - cached.map { it.id }.toSet()

            val loaded =
                messageFetcher.parentMessages(
                    chatId,
                    missingIds,
                )

            emit(loaded)
        }
    }

    /**
     * This call neither checks the status nor reads a body. On success the message is evicted, so
     * fetchByIdOrLoad and retrieveByIds reload it instead of returning the copy that lacks the
     * reaction change.
     */
    suspend fun addReaction(
        messageId: Long,
        emoji: String,
        reactionType: String?,
    ): Result<Unit> {
        return fetchSuspendWith({
            apiClient.post("reactions") {
                setBody(ReactionRequest(emoji, messageId, reactionType))
            }
        }) {
            setOnSuccess {
                evictMessage(messageId)
            }
        }
    }

    suspend fun removeReaction(
        messageId: Long,
        emoji: String,
        reactionType: String?,
    ): Result<Unit> {
        return fetchSuspendWith({
            val response =
                apiClient.delete("reactions") {
                    setBody(ReactionRequest(emoji, messageId, reactionType))
                }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            setOnSuccess {
                evictMessage(messageId)
            }
        }
    }

    /**
     * The raw response is returned without a status check, so callers must inspect it; a null
     * click is passed to setBody as is.
     */
    suspend fun clickButton(
        messageId: Long,
        click: ButtonClick?,
    ): Result<HttpResponse> {
        return fetchSuspend {
            apiClient.post("messages/$messageId/button_actions") {
                setBody(click)
            }
        }
    }

    suspend fun retrieveByIds(ids: Collection<Long>): Result<List<Message>> {
        // Only ids absent from messageCache are passed to byIds; the cached and loaded messages
        // are combined by getAndLoadMissing.
        return messageCache.getAndLoadMissing(ids) { messageIds ->
            messageFetcher.byIds(messageIds, true)
        }
    }

    fun cacheMessage(message: Message) {
        messageCache.put(message.id, message)
        // The derived payload makes this message a candidate for observeLatestChatMessage in its
        // chat.
        payloadCache.put(
            message.id,
            MessageEventPayload(
                message.id,
                message.chatId,
                message.userId,
                emptyList(),
                message.deletedAt,
                message.uuid,
                null,
            ),
        )
    }

    fun cacheMessages(messages: List<Message>) {
        // associateBy keeps the last message for a repeated id, in both maps.
        messageCache.putAll(messages.associateBy { message -> message.id })
        payloadCache.putAll(
            messages
                .map { message ->
                    MessageEventPayload(
                        message.id,
                        message.chatId,
                        message.userId,
                        emptyList(),
                        message.deletedAt,
                        message.uuid,
                        null,
                    )
                }
                .associateBy { payload -> payload.messageId },
        )
    }

    internal fun cachePayload(payload: MessageEventPayload) {
        payloadCache.put(payload.messageId, payload)
    }

    /**
     * Only the full message is dropped, and its payload stays in payloadCache.
     */
    fun evictMessage(messageId: Long) {
        messageCache.remove(messageId)
    }

    /**
     * Leaves payloadCache as it is.
     */
    fun clearCache() {
        messageCache.clear()
    }

    suspend fun deleteMessage(messageId: Long): Result<Unit> {
        return fetchSuspendWith({
            val response = apiClient.delete("messages/$messageId")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            // Cached copies are marked deleted rather than removed, and nothing is added if the id
            // is not cached. DateTime.now() is read separately for each cache, so the two
            // timestamps can differ slightly.
            setOnSuccess {
                messageCache.updateIfPresent(messageId) { message ->
                    message.asDeletedMessage(DateTime.now())
                }
                payloadCache.updateIfPresent(messageId) { payload ->
                    payload.copy(deletedAt = DateTime.now())
                }
            }
        }
    }

    suspend fun markImportant(messageId: Long): Result<Unit> = switchImportant(messageId, true)

    suspend fun unmarkImportant(messageId: Long): Result<Unit> = switchImportant(messageId, false)

    // POST marks the message important for the current user, DELETE takes the mark away; both on
    // the same path, as the pin of a chat does with chats/{id}/favs.
    private suspend fun switchImportant(messageId: Long, important: Boolean): Result<Unit> {
        return fetchSuspendWith({
            val response = if (important) {
                apiClient.post("messages/$messageId/important")
            } else {
                apiClient.delete("messages/$messageId/important")
            }
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }) {
            setOnSuccess {
                // Only a cached copy is updated, so the next cached read shows the new flag.
                messageCache.updateIfPresent(messageId) { message -> message.copy(important = important) }
            }
        }
    }

    /**
     * Payloads and unpinned messages of the chat stay cached.
     */
    fun evictPinnedMessages(chatId: Long) {
        messageCache.getAll().forEach { (messageId, message) ->
            if (message.chatId == chatId && message.pinned) {
                messageCache.remove(messageId)
            }
        }
    }

    /**
     * Checks the cache first and falls back to messageStore, whose success handler stores the
     * result back in messageCache.
     */
    suspend fun fetchByIdOrLoad(messageId: Long): Result<Message> {
        return messageCache.getOrLoad(messageId) {
            messageStore.asResult(messageId)
        }
    }

    /**
     * The message cache keeps its entry; evictMessage handles that one.
     */
    fun evictPayload(messageId: Long) {
        payloadCache.remove(messageId)
    }
}
