package chat.discussion

internal class MuteDurationAction(private val screen: DiscussionDetailsScreen) {

    /**
     * Called with the duration picked in the actions menu.
     */
    suspend fun onDurationChosen(duration: Long) {
        screen.viewModel.switchChatAccess()
    }
}
