/*
 * Describes a serializable draft record whose properties map onto snake_case JSON keys such as
 * chat_id and files.
 */
package com.belbero.draft

import com.belbero.model.attachment.Attach
import com.belbero.model.message.MarkupEntry
import com.belbero.model.message.StyleBasedMarkupSerializer
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

@Serializable
class DraftRequestPayload(

    @SerialName("chat_id")
    val chatId: Long?,

    @SerialName("thread_message_id")
    val threadMessageId: Long?,

    @SerialName("parent_message_id")
    val parentMessageId: Long?,

    @SerialName("client_updated_at")
    val clientUpdatedAt: @Contextual DateTime?,

    val text: String?,

    val markup: List<@Serializable(with = StyleBasedMarkupSerializer::class) MarkupEntry>,

    @SerialName("files")
    val attaches: List<Attach>,

    val schedule: String?,

    @SerialName("schedule_end_date")
    val scheduleEndDateTime: @Contextual DateTime?

)
