/*
 * Serializable notification event that carries a full Note together with the chat_id of its chat.
 */
package com.belbero.socket.model

import com.belbero.model.note.Note
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NoteUpdatedEvent(

    override val id: String?,

    override val key: EventKey,

    @SerialName("chat_id")
    val chatId: Long,

    val note: Note,
) : NotificationEvent
