/*
 * Snapshot of composed message content (text with markup, an optional attached message key, attach
 * tasks and a creation time) that is compared against a Draft. isReady holds only when text,
 * markup, reply parent and attach keys all match the draft.
 */
package app.message.task

import app.attachment.AttachTask
import com.belbero.draft.Draft
import com.belbero.model.attachment.Attach
import org.joda.time.DateTime

public data class MessageContent(
    val markupContent: MarkupContent,
    val attachedMessage: MessageKey?,
    val attaches: List<AttachTask>,
    val createdAt: DateTime
) {

    fun isReady(draft: Draft): Boolean = hasMatchingDraft(draft) && hasMatchingAttaches(draft)

    /**
     * Compares keys as sets, so order and duplicates don't matter; tasks whose attach is still
     * null are skipped, so two tasks with only one attach loaded match a draft holding just that
     * key.
     */
    fun hasMatchingAttaches(draft: Draft): Boolean {
        val draftAttaches = draft.attaches.asSequence()
            .map(Attach::key)
            .toSet()
        val taskAttaches = attaches.asSequence()
            .mapNotNull { task -> task.attach?.key }
            .toSet()

        return draftAttaches == taskAttaches
    }

    /**
     * A null draft text counts as empty; when attachedMessage is not a ReplyMessage the draft's
     * parentMessageId must be null to match.
     */
    fun hasMatchingDraft(draft: Draft): Boolean = markupContent.content == (draft.text.orEmpty()) &&
            markupContent.markup == draft.markup &&
            draft.parentMessageId == (attachedMessage as? ReplyMessage)?.keyId

    public companion object {

        public fun createNow(): MessageContent = MessageContent(
            markupContent = MarkupContent.createEmpty(),
            attachedMessage = null,
            attaches = emptyList(),
            createdAt = DateTime.now()
        )

        /**
         * Uses epoch zero as createdAt, unlike createNow, which stamps the current time.
         */
        public val empty: MessageContent = MessageContent(
            markupContent = MarkupContent.createEmpty(),
            attachedMessage = null,
            attaches = emptyList(),
            createdAt = DateTime(0L)
        )
    }
}
