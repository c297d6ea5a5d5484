/*
 * Refreshes the chat view model's reaction handler.
 */
package app.chat.interaction

import co.quateto.messenger.ChatScreen

internal suspend fun scrollResetAction(chatScreen: ChatScreen) {
    chatScreen.viewModel.reactionHandler.refresh()
}
