package chat.discussion

internal class LeaveChatAction(
    private val screen: DiscussionDetailsScreen
) {

    suspend fun onActionConfirmed(duration: Long) {
        screen.handleAction(
            screen.viewModel.leaveChat()
        )

        // Runs only after the leave action has been handled.
        screen.rootRouter.L()
    }
}
