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
    /** The composer's content: text and markup, the attached reply/edit/scheduled task, attachments. */
    val draftState: StateFlow<MessageContent?>
    /** Completed once the stored draft has been read into draftState for the first time. */
    val sendEvents: Deferred<Unit?>
    /** Link previews of the links in the composer's text. */
    val attachments: StateFlow<List<LinkPreviewTask>?>

    /**
     * The suspending members below must be called from a coroutine.
     */
    /** Saves the draft and hands its attachments back to the draft's upload handler (closing the chat). */
    suspend fun sendAll()
    /** Starts editing the given message in the composer. */
    suspend fun sendMessage(messageTask: MessageTask)
    /** Attaches the given message as the reply (or the reply of the scheduled message being edited). */
    suspend fun retrySend(messageTask: MessageTask)
    /** Deletes the scheduled message being edited and empties the composer. */
    suspend fun refreshDraft(): UiAction?
    /** The scheduled draft [draftId] was deleted elsewhere: its edit continues unbound (as a new one). */
    suspend fun restoreDraft(draftId: Long)
    /** Loads the scheduled draft [draftId] into the composer to edit it. */
    suspend fun removeDraft(draftId: Long)
    /** Sends the scheduled message being edited now, and deletes its schedule. */
    suspend fun getSendSchedule(): UiAction?
    /** Schedules the composer's content for [nextSendAt]. */
    suspend fun computeNextSend(nextSendAt: DateTime): UiAction?
    /** Moves the scheduled message being edited to [nextSendAt]. */
    suspend fun scheduleSendAt(nextSendAt: DateTime)
    /** Adds picked files (content: and file: URIs) to the composer and starts their uploads. */
    suspend fun attachFiles(uris: List<Uri>, sendAsFile: Boolean)

    /** The input's text and markup changed. */
    fun updateContent(content: MarkupContent)
    /** Takes the attachment out of the composer and out of its pending message. */
    fun addAttachment(attachTask: AttachTask)
    /** Turns off the preview of that link in the user's own message and sends the message again. */
    fun attachLinkPreview(messageTask: MessageTask, preview: LinkPreview)
    /** Puts shared text/files into the composer, then keeps it in sync with the stored draft. */
    fun handleSharedContent(sharedText: String?, sharedUris: List<Uri>?)
    /** Detaches the reply, edit or scheduled task from the composer. */
    fun enqueueTask(task: MessageKey)
    /** Starts reporting typing to the chat while the user writes. */
    fun discardDraft()
    fun deleteMessage(uuid: String)
    fun cancelScheduledMessage(uuid: String)
    /** Sends the failed pending message [uuid] again. */
    fun retrySending(uuid: String)
    /** Sends the composer's content (a new message, an edit or a scheduled draft's save); [onNewMessage] gets a new message. */
    fun setOnNewMessageListener(onNewMessage: (Message) -> Unit)
}
