/*
 * Holds a chat draft read from JSON and derives its flags from the fields once, when each instance
 * is built. merge picks one of two drafts by timestamp and keeps the first non-null id, with this
 * draft's id taking priority.
 */
package com.belbero.draft

import app.phone.isLongDefined
import com.belbero.model.attachment.Attach
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.StyleBasedMarkupSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
data class Draft(
    @SerialName("chat_id") val chatId: Long = -1,
    @SerialName("thread_message_id") val threadMessageId: Long = -1,
    @SerialName("parent_message_id") val parentMessageId: Long? = null,

    val text: String? = null,

    @SerialName("id") val draftId: Long? = null,

    @SerialName("created_at") val createdAt: @Contextual DateTime? = null,
    @SerialName("updated_at") val updatedAt: @Contextual DateTime? = null,
    @SerialName("client_updated_at") val clientUpdatedAt: @Contextual DateTime? = null,
    @SerialName("next_send_at") val nextSendAt: @Contextual DateTime? = null,

    val schedule: String? = null,
    @SerialName("schedule_end_date") val scheduleEndDateTime: @Contextual DateTime? = null,

    @SerialName("files")
    val attaches: List<Attach> = emptyList(),

    val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry> = emptyList(),
) {
    /**
     * A missing timestamp counts as 0, so any draft that has a timestamp compares as newer than
     * one without it.
     */
    private val updatedAtMillis: Long = updatedAt?.millis ?: 0
    private val clientUpdatedAtMillis: Long = clientUpdatedAt?.millis ?: 0

    val isEmpty: Boolean = (text.isNullOrEmpty()) && attaches.isEmpty()
    /**
     * Written out separately rather than as the negation of isEmpty, but it always holds the
     * opposite value.
     */
    val isNotEmpty: Boolean = !text.isNullOrEmpty() || attaches.isNotEmpty()

    val parentEntityId: Long = (if (threadMessageId.isLongDefined()) threadMessageId else chatId)

    /**
     * True only when the server time is strictly later. If both timestamps are missing, both are
     * 0, so the draft counts as not synced.
     */
    val isSynced: Boolean = updatedAtMillis > clientUpdatedAtMillis

    val isScheduled: Boolean = schedule != null

    // Keeps the more recently updated draft, preferring client timestamps when both are set.
    fun merge(other: Draft?): Draft {
        if (other == null) {
            return this
        }

        val newId = (draftId ?: other.draftId)
        // If either client time is 0, the server times decide. For example, client times 0 and 5
        // fall back to comparing updatedAt. On equal times this draft wins.
        val newer = if ((other.clientUpdatedAtMillis > 0) && (clientUpdatedAtMillis > 0)) {
            if (other.clientUpdatedAtMillis > clientUpdatedAtMillis) other else this
        } else {
            if (other.updatedAtMillis > updatedAtMillis) other else this
        }
        // Without this copy, the winner would lose the other draft's id whenever its own id is
        // null.
        return newer.copy(draftId = newId)
    }
}
