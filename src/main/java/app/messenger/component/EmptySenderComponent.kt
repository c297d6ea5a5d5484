/*
 * Implements the composer contract with no effect: every command returns at once, either Unit or
 * NoOpAction, and nothing is sent, stored or scheduled. Its only state is three objects created
 * once and shared through the public properties, so every user of this singleton sees the same
 * draft, attachment list and completion signal.
 */
package app.messenger.component

import actions2.NoOpAction
import android.net.Uri
import app.attachment.AttachTask
import app.message.task.MarkupContent
import app.message.task.MessageContent
import app.message.task.MessageKey
import app.message.task.MessageTask
import app.message.task.LinkPreviewTask
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import org.joda.time.DateTime
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow

object EmptySenderComponent : MessageComposer {

    /**
     * Already completed with Unit, so awaiting sendEvents never suspends.
     */
    private val stateFlow = CompletableDeferred(Unit)

    private val socketState: MutableStateFlow<MessageContent?> = MutableStateFlow(MessageContent.createNow())

    private val sendQueue: MutableStateFlow<List<LinkPreviewTask>?> = MutableStateFlow(emptyList())

    /**
     * Exposed as the same mutable instance, so any writer changes the draft that every other
     * collector of this object observes.
     */
    override val draftState: MutableStateFlow<MessageContent?> = socketState

    override val sendEvents: CompletableDeferred<Unit> = stateFlow

    /**
     * Starts as an empty list rather than null, though callers may still set null because the type
     * allows it.
     */
    override val attachments: MutableStateFlow<List<LinkPreviewTask>?> = sendQueue

    /**
     * Not part of the interface; it only yields NoOpAction.
     */
    suspend fun sendMessage() = NoOpAction

    override suspend fun sendMessage(messageTask: MessageTask) = Unit

    override fun updateContent(content: MarkupContent) = Unit

    override suspend fun refreshDraft() = NoOpAction

    override suspend fun attachFiles(uris: List<Uri>, sendAsFile: Boolean) = Unit

    override fun attachLinkPreview(messageTask: MessageTask, preview: LinkPreview) = Unit

    override suspend fun scheduleSendAt(nextSendAt: DateTime) = Unit

    override fun discardDraft() = Unit

    override fun enqueueTask(task: MessageKey) = Unit

    override fun deleteMessage(uuid: String) = Unit

    override fun retrySending(uuid: String) = Unit

    override fun cancelScheduledMessage(uuid: String) = Unit

    override fun handleSharedContent(sharedText: String?, sharedUris: List<Uri>?) = Unit

    override fun setOnNewMessageListener(onNewMessage: (Message) -> Unit) = Unit

    override suspend fun sendAll() = Unit

    override suspend fun retrySend(messageTask: MessageTask) = Unit

    override suspend fun computeNextSend(nextSendAt: DateTime) = NoOpAction

    override suspend fun getSendSchedule() = NoOpAction

    override suspend fun removeDraft(draftId: Long) = Unit

    override suspend fun restoreDraft(draftId: Long) = Unit

    override fun addAttachment(attachTask: AttachTask) = Unit

}
