/*
 * Collects view states and uses each one to set whether the bound chat toolbar is accessible.
 */
package app.chat.interaction

import bindings.ViewBinder
import com.belbero.messenger.view.chat_toolbar.ChatToolbarView
import app.state.ViewState

class ToolbarAccessibilityCollector(
    private val binder: ViewBinder<ChatToolbarView>
) : suspend (ViewState) -> Unit {
    override suspend fun invoke(p1: ViewState) {
        // Only AccessDenied and Error disable the toolbar, and every other state enables it.
        binder.view.setAccessible(p1 !is ViewState.AccessDenied && p1 !is ViewState.Error)
    }
}
