/*
 * Runs the actions menu's unarchive entry: it passes the UiAction from viewModel.pinChat to the
 * screen and, unlike ArchiveAction, stays on this screen.
 */
package chat.discussion

import com.belbero.model.chat.Chat

internal class UnarchiveAction(
    private val screen: DiscussionDetailsScreen,
    private val chat: Chat,
) {

    suspend fun onActionConfirmed(duration: Long) {
        screen.handleAction(
            screen.viewModel.pinChat(chat)
        )
    }
}
