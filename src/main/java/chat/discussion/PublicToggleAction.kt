/*
 * Runs the actions menu's access switch: it calls viewModel.setOpen with the snapshot chat's
 * public flag and handles the result.
 */
package chat.discussion

import com.belbero.model.chat.Chat

internal class PublicToggleAction(
    private val screen: DiscussionDetailsScreen,
    private val chat: Chat,
) {

    suspend operator fun invoke() {
        screen.handleAction(
            screen.viewModel.setOpen(chat.public)
        )
    }
}
