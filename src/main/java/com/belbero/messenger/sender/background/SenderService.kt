package com.belbero.messenger.sender.background

import Di.W0_2
import Di.e0_2
import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import attachment.AttachmentState
import attachment.awaitCompletion
import attachment.toAttach
import com.belbero.model.chat.ChatParameters
import com.belbero.model.chat.isOnDemandThreadChat
import com.belbero.model.thread.complete
import core.NetworkMonitor
import core.Outcome
import errors.isUnauthorized
import io.ktor.client.plugins.ResponseException
import io.ktor.http.HttpStatusCode
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.launch
import logging.Logger
import logging.lazyLogger
import messages.MessageStore
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import outbox.R
import outbox.SendStatus
import app.pendingmessage.PendingMessage
import queue.SendQueue
import tasks.TaskRegistry
import tasks.cancelTask
import tasks.findTask
import tasks.launchTask
import threads.ThreadSender
import ti.r1
import upload.AttachmentStore

internal class SenderService : Service(), KoinComponent {
    private var inForegroundMode = false

    private val job = W0_2.b()
    private val scope = CoroutineScope(job + e0_2.b() + TaskRegistry())

    private val sender = SendQueue()
    private val messageStore by inject<MessageStore>()
    private val threadSender by inject<ThreadSender>()
    private val attachmentStore by inject<AttachmentStore>()
    private val networkMonitor by inject<NetworkMonitor>()

    override fun onBind(intent: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            sender.observeNextSendableMessages()
                // Only react when the keys of the queued messages change
                .distinctUntilChangedBy { pendingMessages -> pendingMessages.map { it.taskValue.key } }
                .collect { pendingMessages ->
                    for (pendingMessage in pendingMessages) {
                        // replaceExisting = false means a key that already has a running task is
                        // not restarted when the queue emits again.
                        scope.launchTask(pendingMessage.taskValue.key, replaceExisting = false) {
                            handleMessage(pendingMessage)
                            // Runs after every message so the notification count stays current and
                            // the service leaves foreground mode once the queue is empty.
                            updateModeIfNeeded()
                        }
                    }
                }
        }
    }

    override fun onDestroy() {
        LOG.debug("OnDestroy")
        scope.cancel()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START_DEFAULT_MODE -> {
                // Only an explicit default-mode start retries ERROR messages. The internal switch
                // from updateModeIfNeeded leaves them as they are.
                startDefaultMode(shouldRestart = true)
            }
            ACTION_START_FOREGROUND_MODE -> {
                startForegroundMode()
            }
            ACTION_CANCEL_MESSAGE -> {
                cancelMessage(intent?.getStringExtra(EXTRA_MESSAGE_UUID))
            }
        }
        // If the system kills the service it recreates it, and onCreate resumes collecting the
        // queue.
        return START_STICKY
    }

    /**
     * Every exception thrown below, including thread-creation and attachment failures, is returned
     * as Outcome.Failure so handleMessage can sort it by type.
     */
    private suspend fun send(pendingMessage: PendingMessage) = runCatching {
        val chatParameters = pendingMessage.chatParameters

        // The thread is created first, and complete() runs before chatId() is read for the copy
        // below. A failed creation throws before any upload is enqueued.
        if (chatParameters.isOnDemandThreadChat()) {
            val threadChat = pendingMessage.chatParameters as ChatParameters.ThreadChat
            val result = threadSender.createThread(threadChat.threadMessageId())
            if (result is Outcome.Success) {
                threadChat.complete(result.value)
                sender.updateThreadChat(threadChat, result.value)
            }
            if (result is Outcome.Failure) {
                throw result.throwable
            }
        }

        val attachmentTasks = pendingMessage.taskValue.attachmentTasks
        // All uploads are enqueued before any is awaited, so none waits for an earlier one to
        // finish before it is queued.
        attachmentTasks.forEach {
            attachmentStore.enqueue(it)
        }
        attachmentTasks.forEach {
            it.awaitCompletion()
        }
        // Tasks that are neither uploaded nor failed are left out of the message without stopping
        // the send.
        val (processedAttaches, unprocessedAttaches) =
            attachmentTasks.partition {
                it.state.value is AttachmentState.Uploaded
            }

        val attaches = buildList {
            for (task in processedAttaches) {
                add(task.toAttach())
            }
        }

        // One failed attachment fails the whole message, which ends in the generic branch and gets
        // ERROR status for its key.
        if (unprocessedAttaches.map { it.state.value }.any { it.isFailed }) {
            throw IllegalStateException()
        }

        val message = pendingMessage.taskValue.message.copy(
            chatId = chatParameters.chatId(),
            attaches = attaches
        )

        messageStore.messageFetcher.sendMessage(message)
    }.getOrElse { Outcome.Failure(it) }

    private suspend fun handleMessage(pendingMessage: PendingMessage) {
        LOG.debug("Sending Message: ${pendingMessage.taskValue.message.uuid?.r1(4)} ${pendingMessage.taskValue.message.createdAt}")
        when (val result = send(pendingMessage)) {
            is Outcome.Success -> {
                sender.remove(pendingMessage.taskValue.key)
            }
            is Outcome.Failure -> {
                LOG.debug("Error sending message! ${result.throwable.localizedMessage}")
                when (val exception = result.throwable) {
                    is IOException -> {
                        LOG.debug("Error is network error")
                        // A network error marks every SENDING message as ERROR, not just this one,
                        // before waiting for connectivity.
                        sender.replaceStatus(SendStatus.SENDING, SendStatus.ERROR)
                        handleNetworkError(exception)
                        // Returning here skips the unauthorized check below.
                        return
                    }
                    is ResponseException -> {
                        // Only Forbidden is handled here. Other response errors fall through to
                        // the unauthorized check.
                        if (exception.response.status == HttpStatusCode.Forbidden) {
                            LOG.debug("Error is forbidden")
                            sender.handleForbidden(pendingMessage.chatParameters, pendingMessage.taskValue.message.userId)
                            return
                        }
                    }
                }
                when {
                    result.isUnauthorized() -> {
                        LOG.debug("Error is unauthorized")
                        sender.handleUnauthorized(pendingMessage.taskValue.message.userId)
                    }
                    else -> {
                        ll.a_2.a.e(result.throwable, "Error sending message")
                        LOG.error(result.throwable, "Error sending message")
                        sender.setStatus(pendingMessage.taskValue.key, SendStatus.ERROR)
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * In foreground mode the service stops instead of waiting. In default mode only one CONNECTION
     * task waits at a time. Later callers return at once, and their messages stay ERROR until that
     * task resets them.
     */
    private suspend fun handleNetworkError(cause: Throwable) {
        when {
            inForegroundMode -> {
                LOG.debug("HandleNetwork isInForegroundMode, stopping")
                stopSelf()
            }
            scope.findTask(CONNECTION) != null -> LOG.debug("HandleNetwork already awaiting connection, return")
            else -> {
                LOG.debug("HandleNetwork isInDefaultMode, awaiting connection")
                scope.launchTask(CONNECTION) {
                    networkMonitor.awaitNetwork(cause)
                }.join()
                LOG.debug("HandleNetwork connection available")
                // Resets messages to SENDING so they are retried.
                sender.replaceStatus(SendStatus.ERROR, SendStatus.SENDING)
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
        private const val FOREGROUND_ID = 2147429326
        private const val MAX_NOTIFICATION_PROGRESS = 1
        private const val CURRENT_NOTIFICATION_PROGRESS = 0

        private val LOG: Logger by lazyLogger("SenderService")

        /**
         * Errors from startService are logged and not rethrown.
         */
        internal fun startService(
            context: Context,
            action: String? = null,
            block: (Intent) -> Unit = {},
        ) = kotlin.runCatching {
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
            ServiceCompat.stopForeground(this@SenderService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            inForegroundMode = false
            if (shouldRestart) {
                LOG.debug("StartDefaultMode should restart")
                sender.replaceStatus(SendStatus.ERROR, SendStatus.SENDING)
            }
        }.onFailure {
            LOG.error(it, "Couldn't start default mode")
        }
    }

    private fun startForegroundMode() = scope.launch {
        runCatching {
            LOG.debug("StartForegroundMode")
            // While waiting for a connection, a foreground request stops the service instead of
            // showing a notification.
            if (scope.findTask(CONNECTION) != null) {
                LOG.debug("StartForegroundMode awaiting connection")
                stopSelf()
                return@launch
            }
            val queueSize = sender.countQueued().toInt()
            val noWork = scope.coroutineContext[TaskRegistry]?.tasks.isNullOrEmpty()
            // startForeground is called only when there are queued messages or registered tasks.
            // Otherwise the service stays in default mode.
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
        val queueSize = sender.countQueued().toInt()

        if (queueSize > 0 && inForegroundMode) {
            // Posting with FOREGROUND_ID replaces the existing foreground notification with the
            // new count.
            NotificationManagerCompat.from(this@SenderService).notify(FOREGROUND_ID, buildNotification(queueSize))
        }
        // An empty queue drops foreground mode and removes the notification.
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
            .n(message)
            .setProgress(MAX_NOTIFICATION_PROGRESS, CURRENT_NOTIFICATION_PROGRESS, true)
            .B(-1)
            .F(R.drawable.message_sender_icon)
            .E(true)
            .z(true)
            .build()
    }

    private fun cancelMessage(uuid: String?) {
        // A missing UUID does nothing.
        uuid?.let {
            scope.cancelTask(it)
        }
    }
}
