package com.belbero.model.search

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Модель поисковой выдачи по всем сообщениям в беседе.
 */
@Serializable
class MessageSearchEntry(
    val id: Long,
    val snippet: String,
    @SerialName("user_id")
    val userId: Long,
    @SerialName("chat_id")
    val chatId: Long,
    @SerialName("thread_id")
    val threadId: Long? = null,
    @SerialName("parent_chat_id")
    val parentChatId: Long? = null
)
