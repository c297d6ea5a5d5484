package chat.discussion

import chat.dialog.ChatDialogRepository
import org.koin.core.component.get
import app.navigation.BaseScreen

/**
 * Each tap checks canEdit again. Editors get the chat dialog, and everyone else triggers
 * requestEdit.
 */
internal class AvatarChangeAction(
    private val screen: DiscussionDetailsScreen,
    private val binder: BaseScreen.BindScope,
) {

    suspend operator fun invoke() {
        val canEdit = screen.viewModel.canEdit()
        if (canEdit) {
            val context = binder.context
            // The dialog runs in the screen's lifecycleScope, and every result is reported through
            // ImagePickedCallback.
            screen.openChatDialog(
                context,
                screen.lifecycleScope,
                screen.chatId,
                screen.get<ChatDialogRepository>(),
                ImagePickedCallback(screen, binder)
            )
        } else {
            screen.viewModel.requestEdit()
        }
    }
}
