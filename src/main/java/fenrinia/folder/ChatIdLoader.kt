package fenrinia.folder

import loaders.chat.LoadTask

/**
 * Load task whose result is the chat's draft id (null: no draft), keyed by the given chatId.
 */
class ChatIdLoader(
    val chatId: Long
) : LoadTask<Long?>()
