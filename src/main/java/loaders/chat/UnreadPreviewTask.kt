/*
 * A preview task bound to one chat's counter task, taking its chatId from it.
 */
package loaders.chat

class UnreadPreviewTask(val counter: ChatCounterTask) : MessagePreviewTask() {
    val chatId = counter.chatId
}
