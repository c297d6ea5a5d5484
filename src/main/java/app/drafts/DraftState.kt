/*
 * Immutable display data for one draft: chat identity and flags, avatar, text with markup, and
 * attachments. Whether the draft is saved or scheduled is given by draftType, which also holds its
 * time.
 */
package app.drafts

import app.attachment.AttachTask
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.message.MarkupEntry
import kotlinx.collections.immutable.ImmutableList

data class DraftState (
    val draftId: Long,
    val chatName: String?,
    val thread: Boolean,
    val secret: Boolean,
    val unavailable: Boolean,
    val archived: Boolean,
    val avatar: AvatarImage?,
    val draftType: DraftType,
    val text: String?,
    val markup: List<MarkupEntry> = emptyList(),
    val currentUserId: Long,
    val attaches: ImmutableList<AttachTask>,
    val chatId: Long = -1L,
    val threadMessageId: Long = -1L,
) {
    /**
     * The thread's root message a thread draft was written under; -1 for a draft of a chat.
     */
    val parentEntityId: Long get() = threadMessageId

    /**
     * False for both null and empty text; whitespace-only text still counts as text.
     */
    fun hasText(): Boolean {
        return text.isNullOrEmpty().not()
    }

    /**
     * True as soon as the attachment list holds at least one AttachTask.
     */
    fun hasAttaches(): Boolean {
        return attaches.isEmpty().not()
    }

}
