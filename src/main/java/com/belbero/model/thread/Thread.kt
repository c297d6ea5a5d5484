/*
 * Holds a thread's id, chat id, message id and message chat id, plus a contextual DateTime update
 * time.
 */
package com.belbero.model.thread

import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * ThreadChat.complete passes messageChatId, not chatId, as parentChatId.
 */
@Serializable
class Thread (
	val id: Long,
	@SerialName("chat_id")
	val chatId: Long,
	@SerialName("message_id")
	val messageId: Long,
	@SerialName("message_chat_id")
	val messageChatId: Long,
	@SerialName("updated_at")
	@Contextual
	val updatedAt: DateTime
)
