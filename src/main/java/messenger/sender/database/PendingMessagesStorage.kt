/*
 * Stores outgoing messages that wait for delivery, with an ordered list of attachment keys linked
 * to each, in SQLDelight tables. Writes switch to Dispatchers.IO, and saveMessage and
 * detachMessageAttach wrap their multi-table changes in a transaction on the shared AppDatabase.
 * Reads turn each stored row back into a PendingMessage by loading its attachment keys and asking
 * the files loader to rebuild attach tasks, so each returned row costs one extra query. The
 * flow-returning methods re-run their query and re-emit whenever SQLDelight reports a change to
 * the tables it reads.
 */
package messenger.sender.database

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.attachment.AttachTask
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import com.belbero.model.thread.Thread
import app.database2.PendingMessage as AppDbPendingMessage
import app.database2.AttachmentQueries
import app.database2.PendingMessageAttach
import app.database2.PendingMessageAttachQueries
import app.database2.PendingMessageQueries
import app.database3.AppDatabase
import app.sender.DeliveryStatus
import files.repository.FilesLoader
import app.json.joda.createJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import logging.LogLevel
import logging.lazyLogger
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.pendingmessage.PendingMessage
import app.pendingmessage.chatIdOf
import app.pendingmessage.threadIdOf
import app.pendingmessage.threadMessageIdOf
import app.pendingmessage.toMessageEntity
import app.pendingmessage.toPendingMessage

class PendingMessagesStorage : KoinComponent {

    private val client: AppDatabase by inject()
    private val database: PendingMessageQueries by inject()
    private val queries: PendingMessageAttachQueries by inject()
    private val threadDao: AttachmentQueries by inject()
    private val attachmentStore: FilesLoader by inject()
    /**
     * One JSON instance is passed both to toMessageEntity when writing and to toPendingMessage
     * when reading.
     */
    private val messageMapper = createJson()
    private val logger by lazyLogger("PendingMessagesStorage")

    /**
     * Returns null when no row has this uuid; executeAsOneOrNull throws if more than one row
     * matches. Unlike the other methods, this runs on the caller's dispatcher.
     */
    suspend fun findMessageByUuid(uuid: String): PendingMessage? {
        return database.selectByUuid(uuid)
            .executeAsOneOrNull()
            ?.let { message -> message.toMessage() }
    }

    fun getMessageUpdatesFlow(
        chatParameters: ChatParameters,
        userId: Long,
        since: DateTime
    ): Flow<List<PendingMessage>> {
        // The query runs on Dispatchers.IO, but the attachment lookups inside the map step run in
        // the collector's context.
        return database.selectLastUpdatedByChat(
            chatParameters.chatIdOf(), chatParameters.threadIdOf(), chatParameters.threadMessageIdOf(), userId,
            since.millis
        ).asFlow()
            .mapToList(Dispatchers.IO)
            .map { messages -> messages.mapToMessages() }
    }

    /**
     * Re-emits the full list after every change to the queried tables.
     */
    fun getNextSendableMessageForEachChat(): Flow<List<PendingMessage>> {
        return database.selectNextSendableForEachChat()
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { messages -> messages.mapToMessages() }
    }

    suspend fun saveMessage(message: Message, attaches: List<AttachTask>, chatParameters: ChatParameters) {
        withContext(Dispatchers.IO) {
            // The message row and its attach links commit together; if any step throws, nothing
            // from this call is kept.
            client.transaction {
                val messageEntity = toMessageEntity(message, chatParameters, messageMapper)
                database.upsertMessage(messageEntity)

                // Only attaches still present in the attachment table get linked to the message
                val applicableTasks = mutableListOf<AttachTask>()
                // For example, with attaches [a, b, c] and no stored row for b, a and c are linked
                // with sortIndex 0 and 1, and b is only logged.
                val vanishedTasks = mutableListOf<AttachTask>()
                for (attachment in attaches) {
                    val file = threadDao.getByKey(attachment.key).executeAsOneOrNull()
                    if (file != null) {
                        applicableTasks.add(attachment)
                    } else {
                        vanishedTasks.add(attachment)
                    }
                }

                if (vanishedTasks.isNotEmpty()) {
                    // Each entry is true or false, or null when the task's state has no file.
                    val exists = vanishedTasks.map { task -> task.state.value.file?.exists() }
                    val log = logger
                    val level = LogLevel.ERROR
                    // The check runs before the message string is built, so nothing is formatted
                    // when ERROR logging is off.
                    if (log.filter.isEnabled(level, log.tag)) {
                        log.messages.log(
                            level,
                            log.tag,
                            "${vanishedTasks.size} attaches vanished, files existence: ${exists.joinToString(", ")}"
                        )
                    }
                }

                // The index comes from the filtered list, so sort indexes stay contiguous and
                // follow the caller's order.
                applicableTasks.forEachIndexed { index, attach ->
                    queries.insertAttach(
                        PendingMessageAttach(
                            messageUuid = messageEntity.uuid,
                            attachKey = attach.key,
                            sortIndex = index.toLong()
                        )
                    )
                }
            }
        }
    }

    suspend fun updateChatForCreatedThread(chat: ChatParameters.ThreadChat, thread: Thread) {
        withContext(Dispatchers.IO) {
            // The chat's thread message id may be null here.
            database.updateChatThread(thread.chatId, thread.id, chat.threadMessageIdOrNull())
        }
    }

    suspend fun updateMessageState(oldState: DeliveryStatus, newState: DeliveryStatus) {
        withContext(Dispatchers.IO) {
            // Moves every message in oldState to newState in one statement and stamps the current
            // time. States are stored as enum names.
            database.updateStateByState(newState.name, DateTime.now().millis, oldState.name)
        }
    }

    suspend fun updateMessageState(uuid: String, status: DeliveryStatus) {
        withContext(Dispatchers.IO) {
            // If no row has this uuid, nothing changes.
            database.updateStateByUuid(status.name, DateTime.now().millis, uuid)
        }
    }

    suspend fun countSendableMessages(): Long {
        return withContext(Dispatchers.IO) {
            database.countSendableMessages().executeAsOne()
        }
    }

    suspend fun deleteFinishedMessages(chatParameters: ChatParameters, userId: Long) {
        withContext(Dispatchers.IO) {
            // States are stored as DeliveryStatus names, so this literal is compared against those
            // strings.
            database.deleteByChatAndStates(
                chatParameters.chatIdOf(),
                chatParameters.threadIdOf(),
                chatParameters.threadMessageIdOf(),
                userId,
                listOf("REMOVE"),
            )
        }
    }

    suspend fun deleteMessageByUuid(uuid: String) {
        withContext(Dispatchers.IO) {
            database.deleteByUuid(uuid)
        }
    }

    suspend fun deleteMessagesByChat(chatParameters: ChatParameters, userId: Long) {
        return withContext(Dispatchers.IO) {
            database.deleteByChat(
                chatParameters.chatIdOf(),
                chatParameters.threadIdOf(),
                chatParameters.threadMessageIdOf(),
                userId,
            )
        }
    }

    suspend fun deleteMessagesByUser(userId: Long) {
        return withContext(Dispatchers.IO) {
            database.deleteByUser(userId)
        }
    }

    suspend fun detachMessageAttach(task: AttachTask) {
        withContext(Dispatchers.IO) {
            client.transaction {
                // One attachment key may be linked to several messages, and each one is handled.
                val messages = queries.getMessageUuidByAttachKey(task.key)
                    .executeAsList()
                val removeDate = DateTime.now().millis
                for (messageUuid in messages) {
                    queries.deleteAttach(messageUuid, task.key)
                    // Each affected message gets the same modification time, so it is reported as
                    // changed.
                    database.updateLastModified(removeDate, messageUuid)
                }
            }

            // Runs only after the transaction has committed. If the transaction throws, the attach
            // is not cancelled.
            attachmentStore.cancelAttach(task)
        }
    }

    suspend fun findMessages(
        chatParameters: ChatParameters,
        userId: Long
    ): List<PendingMessage> {
        return withContext(Dispatchers.IO) {
            database.selectByChat(
                chatParameters.chatIdOf(),
                chatParameters.threadIdOf(),
                chatParameters.threadMessageIdOf(),
                userId,
            ).executeAsList()
                .mapToMessages()
        }
    }

    // Inserts a new message, or updates the stored one with the same uuid and refreshes its modification time
    private fun PendingMessageQueries.upsertMessage(message: AppDbPendingMessage) {
        // In saveMessage this existence check and the write run inside one transaction.
        if (selectByUuid(message.uuid).executeAsOneOrNull() == null) {
            insert(message)
            return
        }
        // Unlike insert, which keeps the entity as given, an update sets the last-modified time to
        // now.
        updateMessage(
            message.parentMessageId,
            message.userId,
            message.chatId,
            message.threadId,
            message.threadMessageId,
            message.content,
            message.markup,
            message.createdAt,
            message.state,
            DateTime().millis,
            message.uuid,
        )
    }

    private suspend fun List<AppDbPendingMessage>.mapToMessages(): List<PendingMessage> {
        return map { it.toMessage() }
    }

    private suspend fun AppDbPendingMessage.toMessage(): PendingMessage {
        // Keys come in the order the query returns them, and that list is handed on unchanged.
        val currentAttaches = queries.getAttachKeysByMessageUuid(uuid).executeAsList()
        val attachs = attachmentStore.createTasksFromKeys(currentAttaches)
        // The rebuilt tasks and the same JSON instance used for writing are passed to the
        // conversion.
        return toPendingMessage(attachs, messageMapper)
    }

}
