/*
 * Collects user values and forwards each one, null included, to the bound toolbar's setUser.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import com.belbero.model.user.User

class ToolbarUserCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (User?) -> Unit {
    override suspend fun invoke(p1: User?) {
        binder.view.setUser(p1)
    }
}
