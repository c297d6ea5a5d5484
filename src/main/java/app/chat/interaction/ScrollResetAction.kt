package app.chat.interaction

internal suspend fun scrollResetAction(chatScreen: ChatScreen) {
    // Only the reaction handler is reset; nothing else changes here.
    chatScreen.viewModel.reactionHandler.reset()
}
