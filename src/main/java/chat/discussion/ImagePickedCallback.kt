/*
 * Callback for the chat dialog opened by AvatarChangeAction: it turns each ChatDialogResult into a
 * notice built with the binder's Context and shows that notice on the screen.
 */
package chat.discussion

import chat.dialog.ChatDialogResult
import notice.createNotice
import notice.showNotice
import app.navigation.BindableScreen

internal class ImagePickedCallback(
    private val screen: DiscussionDetailsScreen,
    private val context: BindableScreen.ControllerBinder,
) : (ChatDialogResult) -> Unit {

    override fun invoke(result: ChatDialogResult) {
        screen.showNotice(
            createNotice(result, context.context)
        )
    }
}
