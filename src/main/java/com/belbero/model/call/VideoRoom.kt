/*
 * Holds one video room decoded from snake_case keys: chat, owner, optional thread, times, member
 * count and status.
 */
package com.belbero.model.call

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * The DateTime fields need a DateTime serializer registered as contextual, and a missing
 * current_members_count decodes as 0.
 */
@Serializable
data class VideoRoom(
    @SerialName("id") val id: Long,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("owner_id") val ownerId: Long,
    @SerialName("thread_id") val threadId: Long?,
    @SerialName("thread_chat_id") val threadChatId: Long?,
    @SerialName("started_message_id") val threadMessageId: Long?,
    @Contextual @SerialName("started_at") val startedAt: DateTime?,
    @Contextual @SerialName("finished_at") val finishedAt: DateTime?,
    @SerialName("current_members_count") val currentMembersCount: Int = 0,
    @SerialName("status") val status: VideoRoomStatus,
) {
    /**
     * True only for STARTED; the timestamps are not consulted.
     */
    val isInProgress: Boolean
        get() = status == VideoRoomStatus.STARTED
}
