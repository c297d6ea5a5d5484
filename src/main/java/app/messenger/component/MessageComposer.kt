package app.messenger.component

import actions2.UiAction
import android.net.Uri
import app.attachment.AttachTask
import app.message.task.LinkPreviewTask
import app.message.task.MarkupContent
import app.message.task.MessageContent
import app.message.task.MessageKey
import app.message.task.MessageTask
import com.belbero.model.message.LinkPreview
import com.belbero.model.message.Message
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow
import org.joda.time.DateTime

/** Sender-side component of a chat, implemented by CommonSenderComponent. */
interface MessageComposer {
    /**
     * There is one composer per ChatComponents scope, so every caller for the same chat shares
     * these flows.
     */
    val draftState: StateFlow<MessageContent?>
    val sendEvents: Deferred<Unit?>
    val attachments: StateFlow<List<LinkPreviewTask>?>

    /**
     * The suspending members below must be called from a coroutine.
     */
    suspend fun sendAll()
    suspend fun sendMessage(messageTask: MessageTask)
    suspend fun retrySend(messageTask: MessageTask)
    suspend fun refreshDraft(): UiAction?
    suspend fun restoreDraft(draftId: Long)
    suspend fun removeDraft(draftId: Long)
    suspend fun getSendSchedule(): UiAction?
    suspend fun computeNextSend(nextSendAt: DateTime): UiAction?
    suspend fun scheduleSendAt(nextSendAt: DateTime)
    suspend fun attachFiles(uris: List<Uri>, sendAsFile: Boolean)

    fun updateContent(content: MarkupContent)
    fun addAttachment(attachTask: AttachTask)
    fun attachLinkPreview(messageTask: MessageTask, preview: LinkPreview)
    fun handleSharedContent(sharedText: String?, sharedUris: List<Uri>?)
    fun enqueueTask(task: MessageKey)
    fun discardDraft()
    fun deleteMessage(uuid: String)
    fun cancelScheduledMessage(uuid: String)
    fun setOnNewMessageListener(onNewMessage: (Message) -> Unit)
}
