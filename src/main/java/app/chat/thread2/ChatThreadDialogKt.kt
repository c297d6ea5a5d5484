/*
 * Creates a ChatThreadDialog, shows it, sets its title and then runs the builder, so actions are
 * added after the sheet is shown; the configured dialog is returned.
 */
package app.chat.thread2

import android.content.Context
import com.belbero.model.chat.Chat
import com.belbero.model.chat.ChatCounter
import com.belbero.model.message.Message
import res.ChatThreadTitles

internal fun showChatThread(
    context: Context,
    chat: Chat?,
    counter: ChatCounter?,
    threadMessage: Message,
    selfId: Long,
    builder: ChatThreadDialog.() -> Unit
): ChatThreadDialog {
    return ChatThreadDialog(context, chat, counter, threadMessage, selfId).apply {
        show()
        title(ChatThreadTitles.threadAction)
        builder()
    }
}
