/*
 * Runs an Android started service that drains a persisted queue of pending chat messages and sends
 * them over the network. onCreate watches the storage for the next sendable message in each chat
 * and starts one coroutine per message, tagged with its task uuid, which runs send and then
 * handleMessage. handleMessage sorts failures into retry-on-network, drop-by-chat, drop-by-user or
 * mark-as-error, and updateModeIfNeeded keeps the foreground notification in step with the queue
 * size. All work shares one scope, the inForegroundMode flag and the CONNECTION tag, which stops a
 * second network wait from starting.
 */
package com.belbero.messenger.sender.background

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import app.attachment.DownloadState
import app.attachment.awaitUploadedAttachOrNull
import app.attachment.toAttach
import app.repository.MessageRepository
import app.sender.DeliveryStatus
import app.thread.ThreadRepository
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.thread.complete
import coroutines.CoroutineTagContext
import coroutines.cancelByTag
import coroutines.getTagged
import coroutines.launchTagged
import datapoint.NetworkConnectivity
import datapoint.Result
import files.repository.FilesLoader
import errors.isUnauthorized
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import logging.Logger
import logging.lazyLogger
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import outbox.R
import app.pendingmessage.PendingMessage
import messenger.sender.database.PendingMessagesStorage
import timber.log.Timber

internal class SenderService : Service(), KoinComponent {
    /**
     * Set only by startForegroundMode and cleared by startDefaultMode; handleNetworkError and
     * updateModeIfNeeded read it to choose between stopping the service and waiting for the
     * network.
     */
    private var inForegroundMode = false

    /**
     * A SupervisorJob keeps one failed send from cancelling the sends of other chats or the queue
     * collector.
     */
    private val job = SupervisorJob()
    /**
     * CoroutineTagContext holds the tagged jobs that launchTagged, getTagged and cancelByTag use,
     * and startForegroundMode checks its job list for running work.
     */
    private val scope = CoroutineScope(job + Dispatchers.IO + CoroutineTagContext())

    private val sender = PendingMessagesStorage()
    private val messageStore by inject<MessageRepository>()
    private val threadSender by inject<ThreadRepository>()
    private val attachmentStore by inject<FilesLoader>()
    private val networkMonitor by inject<NetworkConnectivity>()

    /**
     * Returning null means clients can only start the service, not bind to it.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // The storage emits at most one message per chat, so sends within a chat happen one
            // after another while different chats send in parallel.
            sender.getNextSendableMessageForEachChat()
                // Only react when the keys of the queued messages change
                .distinctUntilChangedBy { pendingMessages -> pendingMessages.map { it.task.uuid } }
                .collect { pendingMessages ->
                    for (pendingMessage in pendingMessages) {
                        // Tagging with the task uuid is what lets cancelMessage stop this exact
                        // send later.
                        scope.launchTagged(pendingMessage.task.uuid, replace = false) {
                            handleMessage(pendingMessage)
                            // This runs after every message, successful or not, so the
                            // notification count or mode is refreshed each time.
                            updateModeIfNeeded()
                        }
                    }
                }
        }
    }

    override fun onDestroy() {
        LOG.debug("OnDestroy")
        // Cancelling the scope stops every running send, the queue collector and any pending
        // CONNECTION wait.
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which matches no action, so the queue collector
        // started in onCreate carries on by itself.
        when (intent?.action) {
            ACTION_START_DEFAULT_MODE -> {
                startDefaultMode(shouldRestart = true)
            }
            ACTION_START_FOREGROUND_MODE -> {
                startForegroundMode()
            }
            ACTION_CANCEL_MESSAGE -> {
                // Only this message's coroutine is cancelled; the code here doesn't remove the
                // message from storage.
                cancelMessage(intent?.getStringExtra(EXTRA_MESSAGE_UUID))
            }
        }
        // START_STICKY asks Android to recreate the service after the system kills it.
        return START_STICKY
    }

    /**
     * Every exception thrown below, including thread-creation and attachment failures, is returned
     * as Result.Error so handleMessage can sort it by type.
     */
    private suspend fun send(pendingMessage: PendingMessage) = runCatching {
        val chatParameters = pendingMessage.chatParameters

        // An on-demand thread chat has no thread yet, so it is created before the message and
        // saved to storage, letting later messages in the same chat reuse it.
        if (chatParameters.isOnDemandThreadChat()) {
            val threadChat = pendingMessage.chatParameters as ChatParameters.ThreadChat
            val result = threadSender.createThread(threadChat.threadMessageId())
            if (result is Result.Success) {
                threadChat.complete(result.value)
                sender.updateChatForCreatedThread(threadChat, result.value)
            }
            if (result is Result.Error) {
                throw result.error
            }
        }

        val attachmentTasks = pendingMessage.task.attachTasks
        // Every upload is started or resumed first, and only then awaited, so the uploads overlap
        // instead of running one by one.
        attachmentTasks.forEach {
            attachmentStore.recoverAttach(it)
        }
        attachmentTasks.forEach {
            it.awaitUploadedAttachOrNull()
        }
        // For example, with three attachments where two are Processed and one is Error, the
        // partition gives two and one, and the Error causes a throw below.
        val (processedAttaches, unprocessedAttaches) =
            attachmentTasks.partition {
                it.state.value is DownloadState.Processed
            }

        val attaches = buildList {
            for (task in processedAttaches) {
                add(task.toAttach())
            }
        }

        // The IllegalStateException is neither an IOException nor a ResponseException, so
        // handleMessage marks only this message as ERROR. Unprocessed attachments that are not in
        // Error are simply left out of the message.
        if (unprocessedAttaches.map { it.state.value }.any { it is DownloadState.Error }) {
            throw IllegalStateException()
        }

        // The chat id is read again from chatParameters after any thread was created for it.
        val message = pendingMessage.task.message.copy(
            chatId = chatParameters.chatId(),
            attaches = attaches
        )

        messageStore.messageFetcher.sendMessage(message)
    }.getOrElse { Result.Error(it) }

    private suspend fun handleMessage(pendingMessage: PendingMessage) {
        LOG.debug("Sending Message: ${pendingMessage.task.message.uuid?.take(4)} ${pendingMessage.task.message.createdAt}")
        when (val result = send(pendingMessage)) {
            is Result.Success -> {
                // Removing the message changes the set of queued uuids, so the collector in
                // onCreate sends the next message of that chat.
                sender.deleteMessageByUuid(pendingMessage.task.uuid)
            }
            is Result.Error -> {
                LOG.debug("Error sending message! ${result.error.localizedMessage}")
                when (val exception = result.error) {
                    is IOException -> {
                        LOG.debug("Error is network error")
                        // Every SENDING message is switched to ERROR, not only this one, so the
                        // whole queue pauses until the network returns.
                        sender.updateMessageState(DeliveryStatus.SENDING, DeliveryStatus.ERROR)
                        handleNetworkError(exception)
                        // The return skips the isUnauthorized check below, so a network error
                        // never deletes messages.
                        return
                    }
                    is ResponseException -> {
                        if (exception.response.status == HttpStatusCode.Forbidden) {
                            LOG.debug("Error is forbidden")
                            // A 403 drops every queued message of this user in this chat. Any
                            // other ResponseException falls through to the checks below.
                            sender.deleteMessagesByChat(pendingMessage.chatParameters, pendingMessage.task.message.userId)
                            return
                        }
                    }
                }
                when {
                    result.isUnauthorized -> {
                        LOG.debug("Error is unauthorized")
                        // An unauthorized error drops every queued message of this user in all
                        // chats.
                        sender.deleteMessagesByUser(pendingMessage.task.message.userId)
                    }
                    else -> {
                        Timber.e(result.error, "Error sending message")
                        LOG.error(result.error, "Error sending message")
                        // Only this message is marked ERROR, and it stays that way until a restart
                        // of default mode or a network recovery sets ERROR messages back to
                        // SENDING.
                        sender.updateMessageState(pendingMessage.task.uuid, DeliveryStatus.ERROR)
                    }
                }
            }
            else -> {}
        }
    }

    private suspend fun handleNetworkError(cause: Throwable) {
        when {
            inForegroundMode -> {
                LOG.debug("HandleNetwork isInForegroundMode, stopping")
                // In foreground mode there is no network wait; the service stops itself instead.
                stopSelf()
            }
            // Only one CONNECTION wait runs at a time; later network errors rely on the one
            // already running.
            scope.getTagged(CONNECTION) != null -> LOG.debug("HandleNetwork already awaiting connection, return")
            else -> {
                LOG.debug("HandleNetwork isInDefaultMode, awaiting connection")
                // The CONNECTION task resets the messages, not this message's task: that one has
                // ended by then, so the queue starts it again for the reset message.
                scope.launchTagged(CONNECTION) {
                    networkMonitor.awaitNetwork(cause)
                    LOG.debug("HandleNetwork connection available")
                    // Setting ERROR back to SENDING makes the messages sendable again, so the
                    // storage flow emits them and the queue sends them again.
                    sender.updateMessageState(DeliveryStatus.ERROR, DeliveryStatus.SENDING)
                }
            }
        }
    }

    companion object {
        const val ACTION_START_DEFAULT_MODE = "com.belbero.messenger.sender.ACTION_START_DEFAULT_MODE"
        const val ACTION_START_FOREGROUND_MODE = "com.belbero.messenger.sender.ACTION_START_FOREGROUND_MODE"
        const val ACTION_CANCEL_MESSAGE = "com.belbero.messenger.sender.ACTION_CANCEL_MESSAGE"
        const val EXTRA_MESSAGE_UUID = "com.belbero.messenger.sender.EXTRA_MESSAGE_UUID"

        private const val CONNECTION = "CONNECTION"
        private const val CHANNEL_NAME = "message_sender"
        /**
         * A fixed id lets updateModeIfNeeded replace the foreground notification instead of adding
         * new ones.
         */
        private const val FOREGROUND_ID = 2147429326
        /**
         * The bar is indeterminate, so these two values only fill the arguments and show no real
         * progress.
         */
        private const val MAX_NOTIFICATION_PROGRESS = 1
        private const val CURRENT_NOTIFICATION_PROGRESS = 0

        private val LOG: Logger by lazyLogger("SenderService")

        internal fun startService(
            context: Context,
            action: String? = null,
            block: (Intent) -> Unit = {},
        ) = kotlin.runCatching {
            // startService can throw, for example when Android forbids starting services from the
            // background; the error is logged and the caller never sees it.
            context.startService(
                Intent(context, SenderService::class.java)
                    .setAction(action)
                    .also(block)
            )
        }.getOrElse {
            LOG.error(it, "Couln't launch SenderService")
        }
    }

    private fun startDefaultMode(shouldRestart: Boolean = false) = scope.launch {
        runCatching {
            LOG.debug("StartDefaultMode")
            // STOP_FOREGROUND_REMOVE also takes down the queue notification.
            ServiceCompat.stopForeground(this@SenderService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            inForegroundMode = false
            if (shouldRestart) {
                LOG.debug("StartDefaultMode should restart")
                // Only ACTION_START_DEFAULT_MODE passes shouldRestart, so failed messages are
                // retried on an explicit start and not each time the queue empties.
                sender.updateMessageState(DeliveryStatus.ERROR, DeliveryStatus.SENDING)
            }
        }.onFailure {
            LOG.error(it, "Couldn't start default mode")
        }
    }

    private fun startForegroundMode() = scope.launch {
        runCatching {
            LOG.debug("StartForegroundMode")
            if (scope.getTagged(CONNECTION) != null) {
                LOG.debug("StartForegroundMode awaiting connection")
                // While the service is waiting for the network it stops rather than going
                // foreground.
                stopSelf()
                return@launch
            }
            val queueSize = sender.countSendableMessages().toInt()
            val noWork = scope.coroutineContext[CoroutineTagContext]?.jobs.isNullOrEmpty()
            // A running send still counts as work: with a queue size of 0 but one tagged send in
            // progress, the service still goes foreground.
            if (queueSize > 0 || !noWork) {
                ServiceCompat.startForeground(
                    this@SenderService,
                    FOREGROUND_ID,
                    buildNotification(queueSize),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
                inForegroundMode = true
            }
        }.onFailure {
            LOG.error(it, "Couldn't start foreground mode")
        }
    }

    @SuppressLint("MissingPermission")
    private fun updateModeIfNeeded() = scope.launch {
        val queueSize = sender.countSendableMessages().toInt()

        // For example, when a send finishes and two messages remain, the notification is replaced
        // to show a count of 2; at 0 it drops to default mode without a restart.
        if (queueSize > 0 && inForegroundMode) {
            NotificationManagerCompat.from(this@SenderService).notify(FOREGROUND_ID, buildNotification(queueSize))
        }
        if (queueSize == 0 && inForegroundMode) {
            startDefaultMode()
        }
    }

    private fun buildNotification(queueSize: Int): Notification {
        val message = getString(
            R.string.message_sender_notification,
            resources.getQuantityString(R.plurals.message_sender_queue, queueSize, queueSize),
        )
        return NotificationCompat.Builder(this, CHANNEL_NAME)
            .setContentTitle(message)
            .setProgress(MAX_NOTIFICATION_PROGRESS, CURRENT_NOTIFICATION_PROGRESS, true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setSmallIcon(R.drawable.message_sender_icon)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    private fun cancelMessage(uuid: String?) {
        uuid?.let {
            scope.cancelByTag(it)
        }
    }
}
