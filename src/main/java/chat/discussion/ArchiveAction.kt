/*
 * Runs the actions menu's archive entry: it passes the UiAction from viewModel.pinChat to the
 * screen, then pops the root router to its root.
 */
package chat.discussion

import app.navigation.rootRouter
import com.belbero.model.chat.Chat

internal class ArchiveAction(
    private val screen: DiscussionDetailsScreen,
    private val chat: Chat,
) {

    suspend fun onActionConfirmed(duration: Long) {
        screen.handleAction(
            screen.viewModel.pinChat(chat)
        )

        screen.rootRouter.popToRoot()
    }
}
