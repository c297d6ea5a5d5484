/*
 * Serializable payload that identifies one chat message, with snake_case JSON names mapped onto
 * Kotlin properties.
 */
package com.belbero.socket.model

import com.belbero.model.chat.ParentEntityType
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * A missing user_id decodes as Long.MIN_VALUE and missing folder_ids as an empty list; uuid has no
 * default, so its key must be present even when null.
 */
@Serializable
internal data class MessageEventPayload(

    @SerialName("message_id")
    val messageId: Long,

    @SerialName("chat_id")
    val chatId: Long,

    @SerialName("user_id")
    val userId: Long = Long.MIN_VALUE,

    @SerialName("folder_ids")
    val folderIds: List<Long> = emptyList(),

    @Contextual
    @SerialName("deleted_at")
    val deletedAt: DateTime? = null,

    val uuid: String?,

    @SerialName("parent_entity_type")
    val parentEntityType: ParentEntityType? = null,
)
