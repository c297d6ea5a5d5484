/*
 * Serializable request body that wraps a single DraftRequestPayload under the default key "draft".
 * The secondary constructor builds that payload from separate values: chat, thread and parent ids,
 * update time, text with markup, attachments and schedule data. This lets callers skip creating
 * the payload themselves.
 */
package com.belbero.draft

import app.phone.isLongDefined
import com.belbero.model.attachment.Attach
import com.belbero.model.message.MarkupEntry
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * The payload is private, so outside this class it is reachable only through serialization.
 */
@Serializable
class DraftRequest(
    private val draft: DraftRequestPayload
) {
    /**
     * Ids failing isLongDefined are sent as null. parentMessageId is passed through unchecked.
     */
    constructor(
        chatId: Long,
        threadMessageId: Long,
        parentMessageId: Long?,
        clientUpdatedAt: DateTime?,
        text: String?,
        markup: List<MarkupEntry>,
        attaches: List<Attach>,
        schedule: String?,
        scheduleEndDateTime: DateTime?
    ) : this(
        DraftRequestPayload(
            chatId = chatId.takeIf { it.isLongDefined() },
            threadMessageId = threadMessageId.takeIf { it.isLongDefined() },
            parentMessageId = parentMessageId,
            clientUpdatedAt = clientUpdatedAt,
            text = text,
            markup = markup,
            attaches = attaches,
            schedule = schedule,
            scheduleEndDateTime = scheduleEndDateTime
        )
    )
}
