/*
 * Collects folder chat values and forwards each one, null included, to the bound toolbar's
 * setFolderChat.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.model.folder.FolderChat

class ToolbarFolderChatCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (FolderChat?) -> Unit {
    override suspend fun invoke(p1: FolderChat?) {
        binder.view.setFolderChat(p1)
    }
}
