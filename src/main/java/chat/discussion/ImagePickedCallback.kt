package chat.discussion

import chat.dialog.ChatDialogResult
import notice.createNotice
import app.navigation.BaseScreen

/**
 * Turns every dialog result into a notice built with the bind scope's context.
 */
internal class ImagePickedCallback(
    private val screen: DiscussionDetailsScreen,
    private val context: BaseScreen.BindScope,
) : (ChatDialogResult) -> Unit {

    override fun invoke(result: ChatDialogResult) {
        screen.showNotice(
            createNotice(result, context.context)
        )
    }
}
