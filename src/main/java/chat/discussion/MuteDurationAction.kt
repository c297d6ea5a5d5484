package chat.discussion

internal class MuteDurationAction(private val screen: DiscussionDetailsScreen) {

    /**
     * Called from the actions menu's mute entry with the chat's current mute state.
     */
    suspend fun onDurationChosen(isMuted: Boolean) {
        screen.viewModel.muteNotifications(isMuted)
    }
}
