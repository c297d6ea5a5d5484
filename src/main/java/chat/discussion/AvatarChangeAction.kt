/*
 * Decides what an avatar tap does. If the user can edit, it opens the chat dialog, and
 * ImagePickedCallback turns the dialog's result into a notice; otherwise the screen handles the
 * UiAction from viewModel.requestEdit.
 */
package chat.discussion

import chat.dialog.ChatDialogRepository
import chat.dialog.openChatDialog
import org.koin.core.component.get
import app.navigation.BindableScreen

internal class AvatarChangeAction(
    private val screen: DiscussionDetailsScreen,
    private val binder: BindableScreen.ControllerBinder,
) {

    suspend operator fun invoke() {
        val canEdit = screen.viewModel.canEdit()
        // canEdit is read again on every tap, so a permission change applies from the next tap.
        if (canEdit) {
            val context = binder.context
            openChatDialog(
                context,
                screen.mainScope,
                screen.chatId,
                screen.get<ChatDialogRepository>(),
                ImagePickedCallback(screen, binder)
            )
        } else {
            screen.handleAction(screen.viewModel.requestEdit())
        }
    }
}
