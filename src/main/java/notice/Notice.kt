package notice

import android.content.Context
import app.navigation.BaseScreen
import chat.R
import chat.dialog.ChatDialogResult
import app.extensions.android.showSnackbarText

/** The text that tells the user what the chat photo dialog came to. */
fun createNotice(result: ChatDialogResult, context: Context): String = context.getString(
    when (result) {
        is ChatDialogResult.AvatarChanged -> R.string.discussion_avatar_changed
        is ChatDialogResult.Failed -> R.string.discussion_avatar_failed
    }
)

/** Shows a notice over the screen's view; nothing while the screen has no view. */
fun BaseScreen.showNotice(notice: String) {
    view?.showSnackbarText(notice)
}
