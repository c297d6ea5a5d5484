/*
 * Extracts chat, thread and thread-message ids from ChatParameters, giving null when the variant
 * lacks one.
 */
package app.pendingmessage

import com.belbero.model.chat.ChatParameters

/**
 * PlainChat answers directly; any other variant falls back to ThreadChat's chatIdOrNull.
 */
fun ChatParameters.chatIdOf(): Long? =
	((this as? ChatParameters.PlainChat)?.chatId
		?: (this as? ChatParameters.ThreadChat)?.chatIdOrNull())

fun ChatParameters.threadIdOf(): Long? =
	(this as? ChatParameters.ThreadChat)?.threadIdOrNull()

fun ChatParameters.threadMessageIdOf(): Long? =
	(this as? ChatParameters.ThreadChat)?.threadMessageIdOrNull()
