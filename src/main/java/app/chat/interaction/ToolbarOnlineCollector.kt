/*
 * Collects online flags and passes each one unchanged to the bound toolbar's setOnline.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView

class ToolbarOnlineCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(p1: Boolean) {
        binder.view.setOnline(p1)
    }
}
