/*
 * Fills the input with the reply's content and markup, passing along the current user id from the
 * view model.
 */
package app.chat.interaction

import app.message.task.MarkupContent
import bindings.ViewBinder
import co.quateto.messenger.ChatScreen
import com.belbero.messenger.input.RichMessageInput

internal suspend fun replyInfoUpdater(
    chatScreen: ChatScreen,
    binder: ViewBinder<RichMessageInput>,
    replyInfo: MarkupContent
) {
    binder.view.setContent(
        content = replyInfo.content,
        markup = replyInfo.markup,
        currentUserId = chatScreen.viewModel.myUserId()
    )
}
