/*
 * Bundles a thread with its message, its chat and optional extras, read from snake_case JSON keys;
 * updatedAt needs a contextual DateTime serializer supplied at runtime.
 */
package com.belbero.model.thread

import com.belbero.model.chat.Chat
import com.belbero.model.message.Message
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.joda.time.DateTime

/**
 * Absent keys default to no chat name, no last messages and not public.
 */
@Serializable
data class ExtendedThread(
	val id: Long,
	@SerialName("relevant_message_chat_name")
	val messageChatName: String? = null,
	@SerialName("updated_at")
	@Contextual
	val updatedAt: DateTime,
	val message: Message,
	val chat: Chat,
	@SerialName("chat_last_messages")
	val lastMessages: List<Message> = emptyList(),
	@SerialName("in_public_chat")
	val inPublicChat: Boolean = false
)
