/*
 * Sets the compound drawable of the title view from the chat's archived and public flags.
 */
package chat.discussion

import android.widget.TextView
import bindings.ViewBinder
import chat.R
import com.belbero.model.chat.Chat
import ui.view.setCompoundDrawablesRes

internal class ChatBadgeBinder(
    private val badge: ViewBinder<TextView>,
) {

    suspend operator fun invoke(chat: Chat) {
        with(badge) {
            view.setCompoundDrawablesRes(
                when {
                    chat.archived -> R.drawable.badgeArchived
                    !chat.public -> R.drawable.badgePrivate
                    else -> 0
                }
            )
        }
    }
}
