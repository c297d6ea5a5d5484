/*
 * Deserializes a list of chats from the JSON "records" field.
 */
package com.belbero.model.thread

import com.belbero.model.chat.Chat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ChatThreadsResponse (
	@SerialName("records")
	val chats: List<Chat>
)
