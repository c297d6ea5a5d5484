/*
 * Suspending action that asks the view model for the parent chat deeplink and navigates the screen
 * to it.
 */
package app.chat.interaction

import kotlinx.coroutines.CoroutineScope
import co.quateto.messenger.ChatScreen

class ToolbarPendingLinkNavigator(
    private val screen: ChatScreen
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // When the deeplink is null, nothing is navigated.
        screen.viewModel.parentChatDeeplink()
            ?.run { screen.navigate(this) }
    }
}
