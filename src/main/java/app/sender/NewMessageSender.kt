/*
 * Queues outgoing chat messages in a pending-message store and streams that store's updates for
 * each chat. A message with many attach tasks is split into several stored messages. Enqueueing,
 * retrying, cancelling and removing each launch work on one IO scope and return without waiting
 * for it. Cancel and remove first ask the sender service to stop that uuid, then change the store.
 * Removals reach observers through a shared flow merged into each chat's update flow.
 */
package app.sender

import android.app.NotificationManager
import android.content.Context
import app.attachment.AttachTask
import app.notification.NotificationChannelManager
import app.pendingmessage.PendingMessage
import app.store.IdTokenStore
import com.belbero.messenger.sender.background.SenderLifecycleObserver
import com.belbero.messenger.sender.background.SenderService
import com.belbero.model.bootstrap.IdToken
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.Message
import files.repository.FilesLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import messenger.sender.database.PendingMessagesStorage
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import outbox.R
import java.util.UUID

/**
 * Implementation of [OutboxQueue] that keeps outgoing messages in [PendingMessagesStorage]
 * and exposes their changes as a [Flow], so unsent messages can be shown before delivery.
 */
class NewMessageSender : OutboxQueue, KoinComponent {

    /**
     * A supervisor job keeps one failed launch from cancelling the scope and every later launch.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    private val store = PendingMessagesStorage()
    private val context: Context by inject()
    private val scheduler: NotificationChannelManager by inject()
    private val tokenProvider: IdTokenStore by inject()
    private val attachmentManager: FilesLoader by inject()

    // Removed messages are pushed here so subscribers see them with the REMOVE state
    private val messageEvents = MutableSharedFlow<PendingMessage>()

    /**
     * Context and the channel manager are injected lazily, so Koin must already provide them when
     * the sender is constructed.
     */
    init {
        SenderLifecycleObserver(context).register()

        scheduler.createChannel(
            id = "message_sender",
            title = R.string.sender,
            description = R.string.sender_channel_description,
            importance = NotificationManager.IMPORTANCE_LOW
        )
    }


    override suspend fun fetchMessages(chatParameters: ChatParameters): List<PendingMessage> {
        val token: IdToken = tokenProvider.firstValue()
        return store.findMessages(chatParameters, token.id)
    }

    override fun enqueue(message: Message, attachTasks: List<AttachTask>?, chatParameters: ChatParameters): Job {
        return scope.launch {
            // Null attach tasks count as none. Each part is saved separately with its own chunk. A
            // message with no attachments and blank text yields no parts and saves nothing.
            splitMessage(message, attachTasks.orEmpty()).forEach { (partMessage, partAttachTasks) ->
                store.saveMessage(partMessage, partAttachTasks, chatParameters)
            }
        }
    }

    override fun repeat(uuid: String) {
        // Only resets the stored state to SENDING. Nothing is sent to the service here.
        scope.launch { store.updateMessageState(uuid, DeliveryStatus.SENDING) }
    }

    override fun observeMessages(chatParameters: ChatParameters): Flow<List<PendingMessage>> {
        return flow {
            val token: IdToken = tokenProvider.firstValue()

            // Finished messages for this chat and token id are deleted before subscribing. Updates
            // are then read from the current time onward.
            store.deleteFinishedMessages(chatParameters, token.id)

            val token0: IdToken = tokenProvider.firstValue()
            val upstream = store.getMessageUpdatesFlow(chatParameters, token0.id, DateTime.now())
            // Each removed message arrives as a one-item list copied with the REMOVE state, shaped
            // like a store update. The shared flow has no replay, so removals emitted while
            // nothing collects are lost.
            val emitter = messageEvents.map { listOf(it.copy(state = DeliveryStatus.REMOVE)) }
            emitAll(merge(upstream, emitter))
        }
    }

    override fun addAttachment(attachTask: AttachTask) {
        scope.launch { store.detachMessageAttach(attachTask) }
    }

    /**
     * Stops the message's running send and leaves it as ERROR, so [repeat] can send it again.
     */
    override fun cancel(uuid: String?) {
        if (uuid == null) return
        scope.launch {
            SenderService.startService(context, "com.belbero.messenger.sender.ACTION_CANCEL_MESSAGE") { intent ->
                intent.putExtra("com.belbero.messenger.sender.EXTRA_MESSAGE_UUID", uuid)
            }
            // The ERROR state is written only after the cancel request is sent, in the same
            // coroutine.
            store.updateMessageState(uuid, DeliveryStatus.ERROR)
        }
    }

    override fun remove(uuid: String?) {
        if (uuid == null) return
        scope.launch {
            // The message is read before deletion so it can be emitted and its attach tasks
            // cancelled afterwards. If no message is found, only the service cancel and the delete
            // run.
            val messageInfo = store.findMessageByUuid(uuid)
            if (messageInfo != null) {
                messageEvents.emit(messageInfo)
            }

            SenderService.startService(context, "com.belbero.messenger.sender.ACTION_CANCEL_MESSAGE") { intent ->
                intent.putExtra("com.belbero.messenger.sender.EXTRA_MESSAGE_UUID", uuid)
            }
            store.deleteMessageByUuid(uuid)
            val attachTasks = messageInfo?.task?.attachTasks.orEmpty()
            for (attachTask in attachTasks) {
                // Attach tasks are cancelled after the stored message is deleted.
                attachmentManager.cancelAttach(attachTask)
            }
        }
    }

    /**
     * Splits a message into parts of at most 10 attach tasks each. The first part is the
     * original message; every further part is a copy with a new uuid, no text and a
     * creation time shifted by its index in milliseconds.
     */
    private fun splitMessage(message: Message, attachTasks: List<AttachTask>): List<Pair<Message, List<AttachTask>>> {
        if (attachTasks.isEmpty()) {
            val text = message.text
            if (text.isNullOrBlank()) return emptyList()
            return listOf(message to attachTasks)
        }

        // With 23 attach tasks the chunks hold 10, 10 and 3 tasks. Part 0 is the original message,
        // keeping its own attaches. Parts 1 and 2 are copies with empty attaches, created 1 ms and
        // 2 ms later, which keeps their creation order.
        return attachTasks.chunked(10).mapIndexed { index, chunk ->
            val partMessage = if (index == 0) {
                message
            } else {
                message.copy(
                    uuid = UUID.randomUUID().toString(),
                    text = null,
                    createdAt = message.createdAt.plusMillis(index),
                    attaches = emptyList(),
                )
            }
            partMessage to chunk
        }
    }
}
