/*
 * Keeps the composer state for one chat and moves it between the editor, the stored drafts and the
 * outbox queue. draftState holds the single MessageContent being edited, and most writers replace
 * it through compareAndSet retry loops so that concurrent coroutines do not drop each other's
 * changes. attachments holds the link-preview tasks derived from the link markup in that content.
 * While isSending is true, stored-draft updates are not applied to the editor, and sendEvents
 * holds back the draft saver until the first stored draft has been consumed or an edit session has
 * been loaded. A successful send, a schedule, or a deleted or sent scheduled draft resets
 * draftState to MessageContent.empty.
 */
package app.messenger.component

import app.pendingmessage.chatIdOf
import actions2.DialogAction
import actions2.LoadingDialogAction
import actions2.NoOpAction
import actions2.ToastAction
import actions2.UiAction
import android.net.Uri
import app.attachment.AttachTask
import app.drafts.attach.DraftsStore
import app.message.task.EditMessageTask
import app.message.task.LinkPreviewTask
import app.message.task.MarkupContent
import app.message.task.MessageTask
import app.message.task.ReplyDraft
import app.message.task.MessageContent
import app.message.task.MessageKey
import app.draft.task.DraftTask
import app.draft.task.execute
import app.R
import app.message.task.ReplyMessage
import app.message.task.isEditMessage
import app.message.task.isScheduledMessage
import app.message.task.toEditTask
import app.message.task.toScheduledTask
import app.messenger.draft.createDraft
import app.phone.toCronString
import app.repository2.BootstrapRepository
import app.sender.OutboxQueue
import app.store.IdTokenStore
import app.store.latestId
import com.belbero.draft.Draft
import com.belbero.model.chat.ChatParameters
import com.belbero.model.message.LinkMarkupEntry
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import com.belbero.model.message.MessageKind
import com.belbero.socket.TypingProvider
import coroutines.getValueOrNull
import coroutines.launchTagged
import datapoint.Result
import files.repository.FilesLoader
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import logcat.LogPriority
import logcat.logcat
import org.joda.time.DateTime
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * scopeProvider is used only for its scope, which hosts the long-running collectors and the send
 * jobs started below.
 */
internal class CommonSenderComponent(
    internal val chatParameters: ChatParameters,
    scopeProvider: SenderStateSource,
    actionsComponent: ActionsComponent
): MessageComposer, TaskProcessor, KoinComponent, ActionsComponent by actionsComponent {
    private val scope = scopeProvider.scope
    private val userProvider: IdTokenStore by inject()
    internal val socketClient: TypingProvider by inject()
    private val outbox: OutboxQueue by inject()
    private val bootstrapRepository: BootstrapRepository by inject()
    internal val attachManager: FilesLoader by inject()
    internal val draftsStore = DraftsStore(chatParameters)

    /**
     * Set to true by applySharedContent, sendMessage and removeDraft, and cleared when a send, an
     * edit detach or a scheduled-draft action finishes; it is combined with draft updates in
     * handleSharedContent.
     */
    private val isSending = MutableStateFlow(false)
    /**
     * Completed by the first consumeDraft or removeDraft. save_message_content waits so the initial
     * empty draft is never written over the stored one before that one has been read.
     */
    override val sendEvents = CompletableDeferred<Unit>()
    override val draftState = MutableStateFlow(MessageContent.createNow())
    /**
     * Holds one preview task per previewable link URL in the current markup, reused across edits
     * so that fetched data is kept.
     */
    override val attachments = MutableStateFlow<List<LinkPreviewTask>>(emptyList())

    /**
     * Replaces the whole state, so any attached reply or edit task and all file attaches are
     * dropped, not only the text.
     */
    private fun setMarkupContent(markupContent: MarkupContent) {
        draftState.value = MessageContent(
            markupContent = markupContent,
            attachedMessage = null,
            attaches = emptyList(),
            createdAt = DateTime.now()
        )
    }

    /**
     * Reconciles preview tasks with the links now in the markup. Example: tasks exist for A and B,
     * and the links are now B and C; the result is [task B (kept), new task C], and A's task is
     * dropped. Links whose preview attribute is false get no task, while null counts as enabled.
     */
    internal fun updateLinkAttaches(
        scope: CoroutineScope,
        links: List<LinkMarkupEntry>
    ) {
        // Takes a shortcut that needs no retry loop, since no links always means no previews.
        if (links.isEmpty()) {
            attachments.value = emptyList()
            return
        }
        while (true) {
            val prev = attachments.value

            val linkedEntries = links
                .filter { it.attributes.preview != false }
                .toMutableList()

            val next = mutableListOf<LinkPreviewTask>()

            // Keep the tasks of links that are still present, new links get new tasks
            prev.forEach { task ->
                val match = linkedEntries
                    .firstOrNull { it.attributes.url == task.entry.attributes.url }
                if (match != null) {
                    linkedEntries.remove(match)
                    next.add(task)
                }
            }

            linkedEntries.forEach {
                next.add(LinkPreviewTask(it))
            }

            // Preview fetches run in the caller's scope, so a caller that wraps this call in
            // coroutineScope waits for the fetches as well.
            next.forEach { task ->
                if (!task.hasData()) {
                    scope.launch(Dispatchers.Default) {
                        val response = bootstrapRepository
                            .fetchLinkPreview(task.entry.attributes.url)
                            .data
                        // When the fetch fails or returns no title or domain, a preview built from
                        // the URL alone is used, so the task still receives data.
                        if (response == null || response.title.isNullOrEmpty()
                            || response.domain.isEmpty()) {
                            val uri = Uri.parse(task.entry.attributes.url)
                            task.setData(LinkPreview.fromUri(uri))
                        } else task.setData(response)
                    }
                }
            }

            // When another caller replaced attachments in the meantime, the comparison fails and
            // the whole reconciliation is redone from the newer list.
            val success = attachments.compareAndSet(prev, next)
            if (success) break
        }
    }

    /**
     * Applies a stored draft to the editor. A null draft clears the state, cancels its attach
     * uploads and drops the previews. A draft that hasMatchingDraft reports as already shown is
     * left alone. Any other draft is loaded with its text, attaches, links and reply.
     */
    internal suspend fun consumeDraft(draft: Draft?) {
        if (draft == null) {
            var state: MessageContent
            // The loop captures exactly the state it swapped out, so the attaches cancelled below
            // are the ones removed from the editor.
            do {
                state = this.draftState.value
                val success = this.draftState.compareAndSet(
                    state, MessageContent.empty
                )
            } while (!success)

            state.attaches.forEach {
                attachManager.cancelAttach(it)
            }

            attachments.value = emptyList()
        } else if (!this.draftState.value.hasMatchingDraft(draft)) {
            // coroutineScope makes this call return only after the attach tasks are built, the
            // link fetches finish and the reply task is processed, so the collector applies drafts
            // one at a time.
            coroutineScope {
                setMarkupContent(
                    MarkupContent(
                        content = draft.text.orEmpty(),
                        markup = draft.markup
                    )
                )

                launch(Dispatchers.Default) {
                    val attaches = attachManager
                        .createTasksFromAttaches(draft.attaches)
                    // Uses update instead of a plain assignment so that text changes made while
                    // the tasks were built are kept.
                    draftState.update { it.copy(attaches = attaches) }
                }

                updateLinkAttaches(
                    scope = this,
                    links = draft.markup
                        .filterIsInstance<LinkMarkupEntry>()
                )

                // The reply is set in its own retry loop so that it does not overwrite attaches
                // written by the concurrent job. A null parentMessageId clears attachedMessage.
                var copy: MessageContent
                do {
                    val current = draftState.value
                    copy = current.copy(attachedMessage = draft.parentMessageId?.let { ReplyMessage(it) })
                    val success = draftState.compareAndSet(current, copy)
                } while (!success)

                copy.attachedMessage?.let { task ->
                    launch {
                        processTask(task)
                    }
                }
            }
        }

        if (!sendEvents.isCompleted) sendEvents.complete(Unit)
    }

    /**
     * Does nothing when both the text and the URIs are null or empty.
     */
    private suspend fun applySharedContent(
        sharedText: String?,
        sharedUris: List<Uri>?
    ) {
        if (sharedText.isNullOrEmpty() &&
            sharedUris.isNullOrEmpty()) return

        // Set before editing so that the draft collector started next does not replace the shared
        // content with the stored draft.
        isSending.value = true

        // The text must be applied before the files, because setMarkupContent clears attaches and
        // would drop files appended earlier.
        sharedText?.let {
            setMarkupContent(
                MarkupContent(
                    content = it,
                    markup = emptyList()
                )
            )
        }

        sharedUris?.let {
            attachFiles(it, sendAsFile = false)
        }
    }

    override suspend fun sendAll() {
        saveDraft()
        draftsStore.resetCachedDrafts()
    }

    /**
     * Loads an existing message task into the editor, with its text, markup, attach tasks and the
     * toEditTask form of the task. isSending is raised first so that stored drafts cannot
     * overwrite the loaded message.
     */
    override suspend fun sendMessage(messageTask: MessageTask) {
        isSending.value = true
        val message = messageTask.message
        draftState.value = MessageContent(
            markupContent = MarkupContent(
                content = message.text.orEmpty(),
                markup = message.markup
            ),
            attachedMessage = messageTask.toEditTask(),
            attaches = messageTask.attachTasks,
            createdAt = DateTime.now()
        )
        saveDraft()
    }

    override fun cancelScheduledMessage(uuid: String) {
        outbox.cancel(uuid)
    }

    /**
     * Changes only the text and markup, and keeps the attaches and the attached task.
     */
    override fun updateContent(
        content: MarkupContent
    ) {
        while (true) {
            val draft = draftState.value

            val copy = draft.copy(
                markupContent = content, createdAt = DateTime.now()
            )

            if (draftState.compareAndSet(
                    expect = draft, update = copy
                )) {
                // Links are reconciled only after the swap succeeds, and against the content that
                // won.
                scope.launchTagged("update_links", replace = true) {
                    updateLinkAttaches(
                        scope = this,
                        links = content.markup
                            .filterIsInstance<LinkMarkupEntry>()
                    )
                }
                break
            }
        }
    }

    /**
     * Starts two collectors. The first applies shared content and then follows stored-draft
     * updates. Because combine re-emits whenever isSending changes, the latest stored draft is
     * consumed as soon as a session clears the flag.
     */
    override fun handleSharedContent(sharedText: String?, sharedUris: List<Uri>?) {
        scope.launchTagged("receive_drafts") {
            applySharedContent(sharedText, sharedUris)

            combine(draftsStore.draftUpdates(), isSending) { draft, sending ->
                draft to sending
            }.collect { (draft, sending) ->
                if (!sending) consumeDraft(draft)
            }
        }

        scope.launchTagged("save_message_content") {
            sendEvents.await()

            draftState.collect {
                draftsStore.saveDraft(it)
            }
        }
    }

    /**
     * Schedules the current draft. The checks run in this order: an attached edit or scheduled
     * task, a past time, more than 10 uploaded attaches, then attaches not yet uploaded. Example:
     * 3 attach tasks of which 2 have an attach gives 2 against 3, so the not-uploaded toast is
     * returned.
     */
    override suspend fun computeNextSend(nextSendAt: DateTime): UiAction {
        val draft = draftState.value

        if (draft.attachedMessage.isEditMessage())
            return ToastAction(R.string.schedule_message_error)

        if (draft.attachedMessage.isScheduledMessage())
            return ToastAction(R.string.schedule_message_error)

        if (nextSendAt.isBeforeNow)
            return ToastAction(R.string.schedule_time_passed)

        var newDraft = draftsStore.fetchDraft()

        // An attach task whose attach is still null has not finished uploading, so it is left out
        // here.
        val attaches = draft
            .attaches
            .mapNotNull { it.attach }

        if (attaches.size > 10)
            return DialogAction(
                titleRes = R.string.too_many_attaches_title,
                messageRes = R.string.too_many_attaches_schedule,
                buttonRes = R.string.close
            )

        if (attaches.size != draft.attaches.size)
            return ToastAction(textRes = R.string.attaches_not_uploaded)

        // When no stored draft exists yet, one is built from chatParameters so that the schedule
        // fields can be set on it.
        if (newDraft == null) newDraft = createDraft(chatParameters)

        // Makes a one-time schedule: the send time, a cron string for that same time, and an end
        // at that same time.
        newDraft = newDraft.copy(
            nextSendAt = nextSendAt,
            schedule = nextSendAt.toCronString(),
            scheduleEndDateTime = nextSendAt
        )

        val result = draftsStore.pushDraft(newDraft)
        if (result is Result.Error<*>) {
            // A 422 response has its own message, and any other error gets the generic scheduling
            // error.
            if (result.code == 422) return ToastAction(R.string.schedule_rejected)
            else return ToastAction(R.string.schedule_message_error)
        }

        if (result is Result.Success<*>) {
            // The local draft is now the scheduled one: it is dropped here (not on the server), as a sent one is.
            draftsStore.invalidateCached()
            while (true) {
                val state = draftState.value
                val success = draftState.compareAndSet(
                    state, MessageContent.empty
                )

                if (success) break
            }

            return NoOpAction
        }

        // Reached only when the result is neither Success nor Error.
        return NoOpAction
    }

    override suspend fun runTask(task: DraftTask) {
        execute(task)
    }

    suspend fun saveDraft() {
        draftsStore.maybePushDraftAction()
    }

    /**
     * Detaches the given key from the editor. A matching reply is removed. A scheduled draft whose
     * reply is the key keeps the draft but loses the reply. A matching edit or scheduled draft
     * empties the editor. Any other key is logged and leaves the state unchanged, and the
     * unchanged swap succeeds.
     */
    override fun enqueueTask(task: MessageKey) {
        var state: MessageContent
        do {
            state = draftState.value
            val current = state.attachedMessage

            val copy = if (current is ReplyMessage && current == task) {
                state.copy(attachedMessage = null)
            } else if (current is ReplyDraft &&
                task == current.replyState.getValueOrNull()) {
                state.copy(attachedMessage = current.copyWithoutReply())
            } else if (current is EditMessageTask && current == task) {
                val attaches = current.message.attaches
                // Only attaches added during the edit are cancelled, while those already on the
                // edited message stay.
                state.attaches.forEach {
                    if (it.attach !in attaches) attachManager.cancelAttach(it)
                }
                MessageContent.empty
            } else if (current is ReplyDraft && current == task) {
                // For a scheduled draft, the kept attaches are those in its loaded data, or none
                // if that data is not there yet.
                val attaches = current.value?.attaches ?: emptyList()
                state.attaches.forEach {
                    if (it.attach !in attaches) attachManager.cancelAttach(it)
                }
                MessageContent.empty
            } else {
                logcat(LogPriority.DEBUG) { "Tried to detach $task while $current attached" }
                state
            }

            val success = draftState.compareAndSet(state, copy)
        } while (!success)

        // isSending is cleared only when the call detached the edit or scheduled task itself,
        // ending that session.
        if (state.attachedMessage != task) return
        if (!state.attachedMessage.isEditMessage() && !state.attachedMessage.isScheduledMessage()) return

        isSending.value = false
    }

    /**
     * Acts only on an attached ReplyDraft. It waits for the draft's first data and then replaces
     * that data with a copy carrying the new one-time schedule.
     */
    override suspend fun scheduleSendAt(nextSendAt: DateTime) {
        val task = draftState.value.attachedMessage as? ReplyDraft
            ?: return

        task.setData(
            task.awaitFirst().copy(
                nextSendAt = nextSendAt,
                schedule = nextSendAt.toCronString(),
                scheduleEndDateTime = nextSendAt
            )
        )
    }

    /**
     * Deletes the attached scheduled draft. The editor is cleared and the session is ended before
     * the server call, so an error toast leaves the editor empty.
     */
    override suspend fun refreshDraft(): UiAction {
        val draft = draftState.value
        if (!draft.attachedMessage.isScheduledMessage())
            return NoOpAction

        val source = draft.attachedMessage as ReplyDraft

        while (true) {
            val state = draftState.value
            val success = draftState.compareAndSet(
                state, MessageContent.empty
            )

            if (success) break
        }

        isSending.value = false

        val result = draftsStore.deleteScheduled(source.draftId)
        if (result is Result.Error<*>)
            return ToastAction(textRes = R.string.delete_scheduled_error)

        return NoOpAction
    }

    /**
     * Sends the current editor state in a tagged job. An edit re-enqueues the edited message, a
     * scheduled draft is pushed to the draft store, and anything else is enqueued as a new
     * message, with the parent set for a reply.
     */
    override fun setOnNewMessageListener(onNewMessage: (Message) -> Unit) {
        scope.launchTagged("send_message", replace = false) {
            // The state is read once when the job starts, so later edits are not part of this
            // send.
            val draft = draftState.value
            val content = draft.markupContent

            val sent = Message(
                id = -1,
                // A thread made on the first reply has no chat yet (the outbox makes it, SenderService).
                chatId = chatParameters.chatIdOf() ?: -1,
                createdAt = DateTime.now(),
                text = content.content,
                userId = userProvider.latestId(),
                kind = MessageKind.USER,
                markup = content.markup
            )

            val task = draft.attachedMessage
            val isEditMessage = task is EditMessageTask

            val message = when (task) {
                is EditMessageTask -> task.message.copy(
                    text = content.content,
                    editedAt = DateTime.now(),
                    markup = content.markup
                )
                is ReplyMessage -> sent.copy(parentMessageId = task.keyId)
                else -> sent
            }

            if (task !is ReplyDraft) {
                if (isEditMessage) {
                    // An edit may carry at most 10 attaches and shows a dialog when it has more;
                    // the count here includes attaches not yet uploaded.
                    if (draft.attaches.size > 10) {
                        onAction(
                            DialogAction(
                                titleRes = R.string.too_many_attaches_title,
                                messageRes = R.string.too_many_attaches_edit,
                                buttonRes = R.string.close
                            )
                        )
                        return@launchTagged
                    }

                    outbox.enqueue(message, draft.attaches, chatParameters)
                } else {
                    outbox.enqueue(message, draft.attaches, chatParameters)
                    // Only new messages go to onNewMessage, never edits.
                    onNewMessage(message)
                }
            } else {
                // A scheduled draft can be saved only after every attach has uploaded.
                val attaches = draft.attaches.mapNotNull {
                    it.attach
                }

                if (attaches.size != draft.attaches.size) {
                    onAction(
                        ToastAction(textRes = R.string.attaches_not_uploaded)
                    )
                    return@launchTagged
                }

                val scheduledDraft = task.awaitFirst()
                val text = message.text
                val markup = message.markup
                // Waits for the reply to resolve, so a draft without a reply gets a null
                // parentMessageId.
                val reply = task.replyState.await()

                val draft = scheduledDraft.copy(
                    parentMessageId = reply?.keyId,
                    text = text,
                    updatedAt = DateTime.now(),
                    attaches = attaches,
                    markup = markup
                )

                val scheduledAt = draft.nextSendAt
                if (scheduledAt != null &&
                    scheduledAt.isBeforeNow) {
                    onAction(
                        ToastAction(textRes = R.string.schedule_time_passed)
                    )
                    return@launchTagged
                }

                // The loading dialog is shown before the push and is triggered once a Success or
                // an Error arrives; an error also shows a toast and keeps the editor content.
                LoadingDialogAction()
                    .also { onAction(it) }
                    .also { dialog ->
                        val result = draftsStore.pushDraft(draft)
                        if (result is Result.Success<*>)
                            dialog.trigger()
                        if (result is Result.Error<*>) {
                            onAction(
                                ToastAction(textRes = R.string.save_scheduled_error)
                            )
                            dialog.trigger()
                            return@launchTagged
                        }
                    }
            }

            // Clear the input once the message has been handed over
            isSending.value = false
            draftState.value = MessageContent.empty
            attachments.value = listOf()

            // Here draft is the snapshot read at the start, not the scheduled copy. Edits and
            // scheduled drafts keep the stored draft, while a plain send deletes it and awaits
            // that deletion in a child job.
            if (draft.attachedMessage.isEditMessage() ||
                draft.attachedMessage.isScheduledMessage()) return@launchTagged

            draftsStore.deleteDraft(this)
                ?.also { safe -> launch { safe.await() } }
        }
    }

    /**
     * Starts typing reports for this chat from the editor text. Empty text is ignored, the first
     * two non-empty values are skipped, and sample sends at most one report per 2000 ms, carrying
     * the latest text of that window.
     */
    @OptIn(FlowPreview::class)
    override fun discardDraft() {
        scope.launchTagged("typing_reports") {
            draftState
                .map { it.markupContent.content }
                .filter { it.isNotEmpty() }
                .drop(2)
                .sample(2000)
                .collect {
                    socketClient.reportTyping(chatParameters.chatId())
                }
        }
    }

    override fun deleteMessage(uuid: String) {
        outbox.remove(uuid)
    }

    override fun retrySending(uuid: String) {
        outbox.repeat(uuid)
    }

    /**
     * Only content and file URIs are attached, and other schemes are dropped without notice. The
     * uploads start before the tasks are appended, and existing attaches are kept.
     */
    override suspend fun attachFiles(uris: List<Uri>, sendAsFile: Boolean) {
        val filteredUris = uris.filter {
            it.scheme == "content" ||
                    it.scheme == "file"
        }

        val schedules = filteredUris.let {
            attachManager.createTasksFromUris(
                uris = it, sendAsFile = sendAsFile
            )
        }

        schedules.forEach {
            attachManager.restartAttach(it)
        }

        while (true) {
            val draft = draftState.value
            val attaches = draft.attaches + schedules

            val copy = draft.copy(
                attaches = attaches, createdAt = DateTime.now()
            )

            if (draftState.compareAndSet(
                    expect = draft, update = copy
                )) break
        }
    }

    /**
     * Sends the attached scheduled draft at once through the outbox and then deletes it. The
     * parent comes from replyState only if the reply has already resolved; otherwise it is null.
     */
    override suspend fun getSendSchedule(): UiAction {
        val draft = draftState.value
        if (!draft.attachedMessage.isScheduledMessage())
            return NoOpAction

        val source = draft.attachedMessage as ReplyDraft
        val sent = Message(
            id = -1,
            chatId = chatParameters.chatId(),
            createdAt = DateTime.now(),
            text = draft.markupContent.content,
            userId = userProvider.latestId(),
            parentMessageId = source.replyState.getValueOrNull()?.keyId,
            kind = MessageKind.USER,
            markup = draft.markupContent.markup
        )

        outbox.enqueue(sent, draft.attaches, chatParameters)

        while (true) {
            val state = draftState.value
            val success = draftState.compareAndSet(
                state, MessageContent.empty
            )

            if (success) break
        }

        isSending.value = false

        val result = draftsStore.deleteScheduled(source.draftId)
        if (result is Result.Error<*>)
            return ToastAction(textRes = R.string.delete_scheduled_error)

        return NoOpAction
    }

    /**
     * Opens the stored draft draftId for editing. It raises isSending, attaches a ReplyDraft,
     * processes it, waits for its data and loads the text, markup and attaches sorted by creation
     * time, where null times sort first. It then fetches the link previews, saves and releases
     * sendEvents.
     */
    override suspend fun removeDraft(draftId: Long) {
        isSending.value = true

        var copy: MessageContent
        do {
            val draft = draftState.value

            copy = draft.copy(
                attachedMessage = ReplyDraft(draftId)
            )

            val success = draftState.compareAndSet(
                expect = draft, update = copy
            )
        } while (!success)

        // The loop always sets a ReplyDraft, so this cast holds.
        val task = copy.attachedMessage
        if (task != null) {
            processTask(task)

            val draft = (task as ReplyDraft).awaitFirst()
            if (draft != null) {
                val attaches = attachManager
                    .createTasksFromAttaches(draft.attaches)
                    .sortedBy { it.attach?.createdAt }

                // The attached ReplyDraft is kept, because this copy replaces only the content and
                // the attaches.
                var newState: MessageContent
                do {
                    val state = draftState.value

                    newState = state.copy(
                        markupContent = MarkupContent(
                            content = draft.text.orEmpty(),
                            markup = draft.markup
                        ),
                        attaches = attaches,
                        createdAt = DateTime.now()
                    )

                    val success = draftState.compareAndSet(
                        expect = state, update = newState
                    )
                } while (!success)

                val links = newState
                    .markupContent.markup
                    .filterIsInstance<LinkMarkupEntry>()

                // coroutineScope makes the save below wait until the preview fetches finish.
                coroutineScope {
                    updateLinkAttaches(
                        scope = this,
                        links = links
                    )
                }
            }
        }

        saveDraft()
        // The stored draft is not read during this edit: the loaded one releases saver and state.
        sendEvents.complete(Unit)
    }

    /**
     * Handles only the current user's messages. It turns off the preview of the first link whose
     * URL matches preview.url and enqueues the message again. If no link matches, the message is
     * enqueued unchanged.
     */
    override fun attachLinkPreview(
        messageTask: MessageTask,
        preview: LinkPreview
    ) {
        if (messageTask.message.userId != userProvider.latestId())
            return

        val markup = messageTask.message
            .markup.toMutableList()

        val indexOf = markup
            .indexOfFirst {
                it is LinkMarkupEntry &&
                        it.attributes.url == preview.url
            }

        if (indexOf != -1) {
            val entry = markup[indexOf] as LinkMarkupEntry
            markup[indexOf] = entry.copy(
                attributes = entry.attributes.copy(
                    preview = false
                )
            )
        }

        val message = messageTask
            .message.copy(markup = markup)

        val copy = messageTask.copy(
            message = message
        )

        outbox.enqueue(
            message = copy.message,
            attachTasks = copy.attachTasks,
            chatParameters = chatParameters
        )
    }

    /**
     * Swaps an attached ReplyDraft with the given id for a ReplyDraft(-1) carrying the same data
     * and reply, and leaves any other state unchanged. Both waits happen inside the loop, so a
     * failed swap rebuilds the copy from the new state.
     */
    override suspend fun restoreDraft(draftId: Long) {
        while (true) {
            val draft = draftState.value

            val task = draft.attachedMessage
            val copy = if (task is ReplyDraft && task.draftId == draftId) {
                val newTask = ReplyDraft(-1)
                newTask.setData(task.awaitFirst())
                newTask.replyState.complete(task.replyState.await())
                draft.copy(attachedMessage = newTask)
            } else draft

            val success = draftState.compareAndSet(
                expect = draft, update = copy
            )

            if (success) break
        }
    }

    /**
     * Takes the task out of the editor's attaches, where list minus removes its first equal
     * occurrence, and then passes it to the outbox.
     */
    override fun addAttachment(attachTask: AttachTask) {
        while (true) {
            val draft = draftState.value

            val attaches = draft.attaches - attachTask

            val copy = draft.copy(
                attaches = attaches, createdAt = DateTime.now()
            )

            if (draftState.compareAndSet(
                    expect = draft, update = copy
                )) break
        }

        outbox.addAttachment(attachTask)
    }

    /**
     * Leaves an edit unchanged. A scheduled draft gets messageTask as its reply, and any other
     * state gets messageTask's scheduled form as the attached message with a fresh createdAt.
     */
    override suspend fun retrySend(messageTask: MessageTask) {
        while (true) {
            val draft = draftState.value
            val task = draft.attachedMessage

            val copy = if (!task.isEditMessage()) {
                if (task.isScheduledMessage())
                    draft.copy(
                        attachedMessage = (task as ReplyDraft)
                            .copyWithReply(messageTask.toScheduledTask())
                    )
                else draft.copy(
                    attachedMessage = messageTask.toScheduledTask(),
                    createdAt = DateTime.now()
                )
            } else draft

            val success = draftState.compareAndSet(
                expect = draft,
                update = copy
            )

            if (success) break
        }
    }
}
