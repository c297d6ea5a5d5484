/*
 * Runs the actions menu's leave entry: it passes the UiAction from viewModel.loadInfo to the
 * screen, then pops the root router to its root.
 */
package chat.discussion

import app.navigation.rootRouter

internal class LeaveChatAction(
    private val screen: DiscussionDetailsScreen
) {

    suspend fun onActionConfirmed(duration: Long) {
        screen.handleAction(
            screen.viewModel.loadInfo()
        )

        screen.rootRouter.popToRoot()
    }
}
