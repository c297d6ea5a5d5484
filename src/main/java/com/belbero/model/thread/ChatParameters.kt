package com.belbero.model.thread

import com.belbero.model.chat.ChatParameters

/**
 * Copies a thread's ids into the chat parameters. parentChatId comes from messageChatId, not
 * chatId.
 */
fun ChatParameters.ThreadChat.complete(
	thread: Thread
) =
	complete(
		chatId = thread.chatId,
		threadId = thread.id,
		threadMessageId = thread.messageId,
		parentChatId = thread.messageChatId
	)
