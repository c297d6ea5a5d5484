package fenrinia.folder

import loaders.chat.LoadTask

/**
 * Load task whose result is a Long, keyed by the given chatId.
 */
class ChatIdLoader(
    val chatId: Long
) : LoadTask<Long>()
