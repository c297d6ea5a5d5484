/*
 * Models a chat message deserialized with kotlinx.serialization and derives display helpers from
 * its fields. Deletion is modelled as a copy with its content cleared, and isSame matches messages
 * by kind, then id, then uuid. The preview joins an attachment-count prefix with a single-line
 * form of the text, built with the two regexes at the end.
 */
package com.belbero.model.message

import com.belbero.model.message.R
import android.content.Context
import com.belbero.model.attachment.Attach
import com.belbero.model.emoji.Reaction
import com.belbero.model.user.User
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Message(
    val id: Long,
    @SerialName("uuid") val uuid: String? = null,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("text") val text: String? = null,
    @SerialName("kind") @Serializable(with = MessageKindSerializer::class) val kind: MessageKind = MessageKind.USER,
    @SerialName("user_id") val userId: Long,
    @SerialName("created_at") @Contextual val createdAt: DateTime,
    @SerialName("important") val important: Boolean = false,
    @SerialName("lightning") val lightning: Boolean = false,
    @SerialName("pinned") val pinned: Boolean = false,
    @SerialName("files_count") val filesCount: Int = 0,
    @SerialName("images_count") val imagesCount: Int = 0,
    @SerialName("edited_at") @Contextual val editedAt: DateTime? = null,
    @SerialName("deleted_at") @Contextual val deletedAt: DateTime? = null,
    @SerialName("reading") val reading: Boolean = false,
    @SerialName("link_preview") val linkPreview: LinkPreview? = null,
    @SerialName("link_previews") val linkPreviews: List<LinkPreview> = emptyList(),
    @SerialName("parent_message_id") val parentMessageId: Long? = null,
    @SerialName("thread_id") val threadId: Long? = null,
    @SerialName("thread_message_count") val threadMessagesCount: Int = 0,
    @SerialName("files") val attaches: List<Attach> = emptyList(),
    @SerialName("reactions") val reactions: List<Reaction> = emptyList(),
    @SerialName("forwarding") val forwarding: Forwarding? = null,
    @SerialName("markup") val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry> = emptyList(),
    @SerialName("buttons") val buttons: List<List<Button>> = emptyList(),
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("display_avatar_url") val displayAvatarUrl: String? = null,
) {

    // Both custom-display checks hold only for INTEGRATED messages; a display value on any other
    // kind is ignored.
    fun hasCustomName(): Boolean = kind == MessageKind.INTEGRATED && displayName != null

    fun hasCustomAvatar(): Boolean = kind == MessageKind.INTEGRATED && displayAvatarUrl != null

    // Clears the content of the message but keeps its identity, markup, buttons and display data
    fun asDeletedMessage(deletedAt: DateTime): Message = copy(
        text = "",
        deletedAt = deletedAt,
        important = false,
        lightning = false,
        pinned = false,
        filesCount = 0,
        imagesCount = 0,
        linkPreview = null,
        linkPreviews = emptyList(),
        parentMessageId = null,
        attaches = emptyList(),
        reactions = emptyList(),
        forwarding = null,
    )

    // Checks whether a block style (quote, code block or list) runs to the very end of the text.
    // For example, text "abc" with a QUOTE entry ending at 3 returns true. Null or empty text
    // returns false.
    fun endsWithBlockStyle(): Boolean {
        if (text.isNullOrEmpty() || markup.isEmpty()) {
            return false
        }
        return markup.any {
            it.end == text.length && (it.style == MarkupStyle.QUOTE
            || it.style == MarkupStyle.CODE_BLOCK
            || it.style == MarkupStyle.NUMBERED_LIST
            || it.style == MarkupStyle.BULLET_LIST)
        }
    }

    fun hasNoButtons(): Boolean = buttons.isEmpty()

    // For example, two files and text "hi" give "[2 <files plural>] hi". With no attachments the
    // result is just the text preview.
    fun preview(context: Context): String {
        return attachesPreview(context) + textPreview()
    }

    fun asParentMessage(user: User) = ParentMessage(id, text, markup, createdAt, editedAt, deletedAt, imagesCount, filesCount, user)

    // An id of -1 is treated as unassigned, so ids are compared only when both are set. Otherwise
    // both uuids must be non-empty and match ignoring case. For example, id -1 with uuid "A"
    // matches id 5 with uuid "a". A different kind never matches.
    fun isSame(other: Message): Boolean {
        if (other.kind != kind) {
            return false
        }
        if (other.id != -1L && id != -1L && other.id == id) {
            return true
        }
        return !other.uuid.isNullOrEmpty() && !uuid.isNullOrEmpty() && other.uuid.equals(uuid, true)
    }

    fun attachesPreview(context: Context): String {
        // An empty prefix lets preview return the text alone.
        if (filesCount == 0 && imagesCount == 0) {
            return ""
        }
        val stringBuilder = StringBuilder()
        if (filesCount > 0) {
            stringBuilder.append("[")
                .append(filesCount.toString())
                .append(" ")
                .append(context.resources.getQuantityString(R.plurals.files, filesCount))
                .append("] ")
        }
        if (imagesCount > 0) {
            stringBuilder.append("[")
                .append(imagesCount.toString())
                .append(" ")
                .append(context.resources.getQuantityString(R.plurals.images, imagesCount))
                .append("] ")
        }
        return stringBuilder.toString()
    }

    fun textPreview(): String {
        // Each run of line breaks becomes a space followed by one zero-width space per extra break
        val textLines = (text ?: "").take(1000).replace(breaksRun) { match ->
            val n = enters.findAll(match.value).count() - 1
            val broken = "\u200B".repeat(n.coerceAtLeast(minimumValue = 0))
            " $broken"
        }
        // Trimming drops surrounding whitespace, such as the space left by a break run at either
        // end.
        return textLines.trim()
    }
}

/**
 * Each match is a single line break; "\r\n" is tried first, so it counts as one break, not two.
 */
internal val enters = Regex("\\r\\n|\\r|\\n")

/**
 * Matches a whole run of consecutive breaks, so each run is replaced once.
 */
internal val breaksRun = Regex("(?:\\r\\n|\\r|\\n)+")
