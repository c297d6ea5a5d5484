/*
 * Creates one chat, counter and unread-preview task per chatId, with the preview task wrapping the
 * counter task.
 */
package loaders.chat

open class ChatLoaders(val chatId: Long) {
    val chatTask = ChatTask(chatId)
    val counterTask = ChatCounterTask(chatId)
    val previewTask = UnreadPreviewTask(counterTask)
}
