/*
 * Collects chat values and pushes each one to the bound toolbar, setting the chat first and then
 * its member count.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.model.chat.Chat

class ToolbarChatCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (Chat) -> Unit {
    override suspend fun invoke(p1: Chat) {
        binder.view.setChat(p1)
        binder.view.setMembersCount(p1.membersCount)
    }
}
