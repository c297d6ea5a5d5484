/*
 * Fetches chat messages from an HTTP backend through Ktor, stores what it receives in the local
 * message repository, and sends new or edited messages. Each read builds a GET request, throws a
 * ResponseException on any non-success status, and decodes a list of messages. It passes that
 * request to fetchSuspendWith with a builder block that caches the results on success and may set
 * a retry delay. parentMessages chains a fetch by ids with a user lookup to build parent message
 * views, and sendMessage picks POST or PUT from the message id.
 */
package app.repository

import app.di5.UserRepository
import request.dsl.addObjectParam
import com.belbero.model.Direction
import com.belbero.model.attachment.toRequest
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.message.MessageBody
import com.belbero.model.message.MessageRequest
import com.belbero.model.message.ParentMessage
import com.belbero.model.user.User
import datapoint.DataRequestBuilder
import datapoint.Result
import datapoint.applyRetryDelay
import datapoint.fetchSuspend
import datapoint.fetchSuspendWith
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import io.ktor.serialization.ContentConvertException
import kotlinx.serialization.SerializationException
import java.util.Locale

class RemoteMessageRepository(
    private val messageRepository: MessageRepository,
    private val httpClient: HttpClient,
    private val userRepository: UserRepository
) {

    suspend fun byIds(chatId: Long, messageIds: List<Long>): Result<List<Message>> {
        return fetchSuspendWith(
            request = {
                val response = httpClient.get("messages") {
                    parameter("chat_id", chatId)
                    // Each id becomes its own repeated query parameter, so ids 3 and 7 give
                    // ids[]=3&ids[]=7.
                    url.parameters.appendAll("ids[]", messageIds.map { it.toString() })
                }
                if (!response.status.isSuccess()) {
                    // Throwing inside the request lambda lets fetchSuspendWith report the failure
                    // as an error Result, so an error body is never decoded as messages.
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<List<Message>>()
            },
            block = { configureErrorHandling() }
        )
    }

    /**
     * Unlike the chat-scoped overload, this one sends no chat_id and uses the success-caching
     * policy, which adds a retry delay only when tryUntilSuccess is true.
     */
    suspend fun byIds(ids: List<Long>, tryUntilSuccess: Boolean): Result<List<Message>> {
        return fetchSuspendWith(
            request = {
                val response = httpClient.get("messages") {
                    url.parameters.appendAll("ids[]", ids.map { it.toString() })
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<List<Message>>()
            },
            block = { applyByIdsRetryPolicy(tryUntilSuccess) }
        )
    }

    suspend fun messages(
        parameters: ChatParameters,
        direction: Direction? = null,
        messageId: Long? = null,
        perPage: Int = 30,
        tryUntilSuccess: Boolean = false
    ): Result<List<Message>> {
        return fetchSuspendWith(
            request = {
                val response = httpClient.get(parameters.messagesPath()) {
                    // messagesQuery yields one key/value pair, appended as a single query
                    // parameter next to the path from messagesPath.
                    val (queryKey, queryValue) = parameters.messagesQuery()
                    url.parameters.append(queryKey, queryValue)
                    // A missing direction or messageId is passed to addObjectParam as null; a
                    // present direction is sent as its lowercased enum name.
                    url.parameters.addObjectParam(
                        "direction",
                        direction?.name?.lowercase(Locale.getDefault())
                    )
                    url.parameters.addObjectParam("message_id", messageId)
                    parameter("per", perPage)
                }
                if (!response.status.isSuccess()) {
                    throw ResponseException(response, response.request.url.toString())
                }
                response.body<List<Message>>()
            },
            block = { applyMessagesRetryPolicy(tryUntilSuccess) }
        )
    }

    suspend fun parentMessages(chatId: Long, messageIds: List<Long>): List<ParentMessage> {
        // With no ids there is nothing to look up, so no request is sent.
        if (messageIds.isEmpty()) return emptyList()

        // Any fetch error gives an empty list instead of propagating the error.
        val messages = byIds(chatId, messageIds).dataOrNull() ?: return emptyList()

        messageRepository.cacheMessages(messages)
        val userIds = messages.map { it.userId }
        var users = emptyList<User>()
        // Every emission of the users flow is appended to the list, and execution continues only
        // after the flow completes.
        userRepository.observeUsers(userIds).collect { users = users + it }

        // A message whose author is absent from the collected users gets a placeholder user, so
        // each fetched message maps to exactly one ParentMessage.
        return messages.map { message ->
            val user = users.firstOrNull { user -> user.id == message.userId }
                ?: userRepository.createPlaceholderUser(message.userId)
            message.asParentMessage(user)
        }
    }

    suspend fun sendMessage(message: Message): Result<Unit> {
        return fetchSuspend {
            // An id of -1 marks a message not yet on the server, which is created with POST; any
            // other id is updated with PUT at messages/{id}.
            if (message.id == -1L) {
                createMessage(message)
            } else {
                updateMessage(message)
            }
        }
    }

    private fun DataRequestBuilder<List<Message>>.configureErrorHandling() {
        // The delay for each failed attempt comes from retryDelayFor on the error.
        setRetryDelay { error, _ -> error.retryDelayFor() }
        setOnSuccess { result ->
            result.data.forEach { message -> messageRepository.cacheMessage(message) }
        }
    }

    private fun DataRequestBuilder<List<Message>>.applyMessagesRetryPolicy(
        allowRetry: Boolean
    ) {
        setOnSuccess { result -> messageRepository.cacheMessages(result.data) }
        // Without allowRetry, the builder keeps whatever retry behaviour it has by default.
        if (allowRetry) applyRetryDelay()
    }

    private fun DataRequestBuilder<List<Message>>.applyByIdsRetryPolicy(
        allowRetry: Boolean
    ) {
        setOnSuccess { result -> messageRepository.cacheMessages(result.data) }
        if (allowRetry) applyRetryDelay()
    }

    private suspend fun createMessage(message: Message) {
        val response = httpClient
            .post("messages") {
                parameter("chat_id", message.chatId)
                setBody(message.toMessageRequest())
                // The author's id travels in the user-id header, separate from the chat_id query
                // parameter.
                header("user-id", message.userId)
            }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body()
    }

    private suspend fun updateMessage(message: Message) {
        val response = httpClient
            .put("messages/${message.id}") {
                parameter("chat_id", message.chatId)
                setBody(message.toMessageRequest())
                header("user-id", message.userId)
            }
        if (!response.status.isSuccess()) {
            throw ResponseException(response, response.request.url.toString())
        }
        return response.body()
    }

    private fun Message.toMessageRequest(): MessageRequest {
        val requestAttaches = attaches.map { it.toRequest() }
        // A positive id sends only text, attachments and markup. Any other id, including -1, also
        // sends uuid and parentMessageId, and an empty attachment list is sent as null.
        val body = if (id > 0) {
            MessageBody(
                text, attaches = requestAttaches, markup = markup
            )
        } else {
            MessageBody(
                text, uuid, parentMessageId, attaches = requestAttaches.ifEmpty { null },
                markup = markup
            )
        }
        return MessageRequest(chatId, kind, body)
    }

    private fun Result.Error<*>.retryDelayFor(): Long {
        return when {
            // Client errors and decoding failures return -1 and every other error returns 500; for
            // example, a 404 gets -1 and a 503 gets 500.
            code in 400..499 || error is SerializationException || error is ContentConvertException -> -1
            else -> 500
        }
    }
}
