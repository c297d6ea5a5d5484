/*
 * Fetches and changes pinned messages over HTTP, caching reads in two data points: one holds
 * pinned-message pages keyed by chat, order, page size and cursor, the other holds pin summaries
 * keyed by a list of chat ids. Reads go through asResult or asFlow with a cache mode chosen per
 * call. Pin, unpin and unpin-all call the API directly and, only on success, evict the affected
 * entries from both data points and from the injected MessageRepository, so later reads reload.
 * getPinned also keeps its load tied to socket listeners that reload the chat's pins when matching
 * events arrive.
 */
package app.repository

import com.belbero.model.DataEnvelope
import com.belbero.model.chat.ChatToPin
import com.belbero.model.message.Message
import com.belbero.model.message.PinnedOrder
import com.belbero.socket.SocketClient
import com.belbero.socket.model.EventKey
import com.belbero.socket.model.MessageEvent
import com.belbero.socket.model.PinnedEvent
import com.belbero.socket.model.UnpinnedAllEvent
import com.belbero.socket.registerWhenConnected
import datapoint.DataPoint
import datapoint.Result
import datapoint.dataPoint
import datapoint.dataPointList
import datapoint.evictAfterHour
import datapoint.fetchSuspend
import datapoint.retryWhenNetwork
import datapoint.unwrapSingleBatch
import datapoint.useNeverMode
import datapoint.useRelaxedMode
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.patch
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.component.inject
import request.dsl.addHeaderList
import request.dsl.addStringParam

class PinnedRepository : KoinComponent {
    private val api: HttpClient by inject()
    /**
     * Message cache that every loaded pinned page is copied into and that pin changes evict from.
     */
    private val socketClient: MessageRepository by inject()

    private val pinsDataPoint: DataPoint<PinnedMessagesParams, DataEnvelope<List<Message>>> =
        dataPoint(api, "pins") {
            evictAfterHour()

            setLoader { params, client ->
                val response = client.get("chats/${params.chatId}/pinned_messages") {
                    // The enum name is lowercased before it goes into the query string.
                    url.parameters.append("order", params.order.name.lowercase())
                    url.parameters.append("per", params.count.toString())
                    url.parameters.addStringParam("cursor", params.cursor)
                }
                // Turning a non-2xx status into an exception makes the data point treat the load
                // as failed instead of caching an error body.
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<Message>>>()
            }

            retryWhenNetwork(get())

            // Hands the page's messages to the message repository so they are cached there as well
            // as inside the envelope held here.
            setOnSuccess { _, result ->
                socketClient.cacheMessages(result.data.data)
            }
        }

    private val chatPinsDataPoint: DataPoint<List<Long>, List<ChatToPin>> =
        dataPointList(api, "chat_pins") {
            setLoader { chatIds, client ->
                val response = client.get("chats/pins") {
                    // The whole id list goes out in one request through addHeaderList under the
                    // chat_ids[] name.
                    addHeaderList("chat_ids[]", chatIds)
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<DataEnvelope<List<ChatToPin>>>().data
            }

            // Keeps only summaries for chats that were requested, so entries for any other chat in
            // the response are dropped from the result stored for this key.
            setInterceptData { chatIds, result ->
                result.filter { it.chatId in chatIds }
            }
        }

    suspend fun fetchPinnedMessages(
        chatId: Long,
        order: PinnedOrder,
        count: Int = 30,
        cursor: String? = null,
        forced: Boolean = false,
    ): Result<DataEnvelope<List<Message>>> {
        // evictChat matches cached pages by this params object's chatId, so every cursor and order
        // variant of a chat is dropped together.
        return pinsDataPoint.asResult(
            parameter = PinnedMessagesParams(
                chatId = chatId,
                order = order,
                count = count,
                cursor = cursor,
            ),
        ) {
            if (forced) {
                useNeverMode()
            } else {
                useRelaxedMode()
            }
        }
    }

    suspend fun switchPin(message: Message): Result<Unit> {
        return fetchSuspend<Unit> {
            // The direction comes from the passed message's pinned flag: false sends PATCH to pin,
            // true sends DELETE to unpin, so a stale Message toggles the opposite way from the
            // server's state.
            if (!message.pinned) {
                val response = api.patch("messages/${message.id}/pin")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<Unit>()
            } else {
                val response = api.delete("messages/${message.id}/pin")
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<Unit>()
            }
        }.also { result ->
            if (result is Result.Success) {
                // Eviction runs only on Result.Success, so a failed call leaves every cache as it
                // was.
                socketClient.evictMessage(message.id)
                evictChat(message.chatId)
            }
        }
    }

    suspend fun unpinAll(chatId: Long): Result<Unit> {
        return fetchSuspend<Unit> {
            val response = api.delete("chats/$chatId/pinned_messages/unpin_all")
            if (!response.status.isSuccess()) {
                throw ResponseException(response, response.request.url.toString())
            }
            response.body<Unit>()
        }.also { result ->
            if (result is Result.Success) {
                // Drops this chat's pinned pages and summaries here, then clears the message
                // repository's pinned state for the chat.
                evictChat(chatId)
                socketClient.evictPinnedMessages(chatId)
            }
        }
    }

    fun getPinned(
        chatId: Long,
        repeatOnMessageUpdate: (messageId: Long) -> Boolean,
    ): Flow<Result<ChatToPin>> {
        // The single-element id list is the cache key; unwrapSingleBatch at the end turns the list
        // result into one ChatToPin per emission.
        return chatPinsDataPoint.asFlow(
            parameter = listOf(chatId),
        ) {
            // Socket registration and the four listeners below live as long as the load they
            // repeat: kept for an hour, not the default few seconds, so later pins still reload.
            useRelaxedMode()
            evictAfterHour()

            val socket = get<SocketClient>()
            // Ties the load to the socket's connection through registerWhenConnected.
            registerWhenConnected(socket)

            // Each socket event below that concerns this chat triggers a reload of its pins.
            val pinnedSocket = get<SocketClient>()
            addCancel("on_socket_event_${PinnedEvent::class.simpleName}}") {
                channelFlow {
                    pinnedSocket.listen { event ->
                        if (event is PinnedEvent && event.chatId == chatId) {
                            send(Unit)
                        }
                    }
                }
            }

            val unpinnedSocket = get<SocketClient>()
            addCancel("on_socket_event_${UnpinnedAllEvent::class.simpleName}}") {
                channelFlow {
                    unpinnedSocket.listen { event ->
                        if (event is UnpinnedAllEvent && event.chatId == chatId) {
                            send(Unit)
                        }
                    }
                }
            }

            val deletedSocket = get<SocketClient>()
            addCancel("on_socket_event_${MessageEvent::class.simpleName}}") {
                channelFlow {
                    deletedSocket.listen { event ->
                        if (event is MessageEvent && event.key == EventKey.MESSAGE_DELETED && event.payload.chatId == chatId) {
                            send(Unit)
                        }
                    }
                }
            }

            val updatedSocket = get<SocketClient>()
            addCancel("on_socket_event_${MessageEvent::class.simpleName}}") {
                channelFlow {
                    updatedSocket.listen { event ->
                        if (event is MessageEvent && event.key == EventKey.MESSAGE_UPDATED && event.payload.chatId == chatId && repeatOnMessageUpdate.invoke(
                                event.payload.messageId,
                            )
                        ) {
                            send(Unit)
                        }
                    }
                }
            }
        }.map { result ->
            result.unwrapSingleBatch()
        }
    }

    /**
     * Batch read for several chats at once, always in never mode with entries kept for an hour.
     */
    suspend fun fetchChatPins(
        chatIds: List<Long>,
    ): Result<List<ChatToPin>> {
        return chatPinsDataPoint.asResult(
            parameter = chatIds,
        ) {
            useNeverMode()
            evictAfterHour()
        }
    }

    /**
     * Clears both data points but leaves the message repository's cache untouched.
     */
    fun clearCache() {
        pinsDataPoint.evictAll()
        chatPinsDataPoint.evictAll()
    }

    /**
     * Removes every pinned page whose params name this chat, whatever its cursor or order.
     */
    fun evictChat(chatId: Long) {
        pinsDataPoint.evict { param ->
            param.chatId == chatId
        }

        // Batch keys are evicted whenever they contain the chat, so evicting chat 5 also drops the
        // entry for [3, 5, 8], and chats 3 and 8 reload on their next read.
        chatPinsDataPoint.evict { chatIds ->
            chatId in chatIds
        }
    }
}
