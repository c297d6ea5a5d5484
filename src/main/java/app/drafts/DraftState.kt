package app.drafts

import attachment.AttachTask
import com.belbero.model.images.preset.AvatarImage
import com.belbero.model.message.MarkupEntry
import items.ItemList

data class DraftState (
    val id: Long,
    val name: String?,
    val isThread: Boolean,
    val isSecret: Boolean,
    val isUnavailable: Boolean,
    val isArchived: Boolean,
    val avatar: AvatarImage?,
    val draftType: DraftType,
    val text: String?,
    val markup: List<MarkupEntry> = emptyList(),
    val currentUserId: Long,
    val attaches: ItemList<AttachTask>,
    val chatId: Long = -1L,
    val threadMessageId: Long = -1L,
) {
    /**
     * Null and empty text both count as no text, but whitespace-only text counts as text.
     */
    fun hasText(): Boolean {
        return text.isNullOrEmpty().not()
    }

    /**
     * True when at least one attach task is in the list.
     */
    fun hasAttaches(): Boolean {
        return attaches.isEmpty().not()
    }

}
