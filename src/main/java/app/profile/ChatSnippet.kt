/*
 * Pairs a chat id, passed on to ChatTask, with optional snippet text.
 */
package app.profile

import loaders.chat.ChatTask

class ChatSnippet(
    chatId: Long,
    val snippet: String? = null,
) : ChatTask(chatId)
