/*
 * Collects members data and forwards each value, null included, to the bound toolbar as its thread
 * members.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import app.message.task.MembersData

class ToolbarMembersCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (MembersData?) -> Unit {
    override suspend fun invoke(p1: MembersData?) {
        binder.view.setThreadMembers(p1)
    }
}
