/*
 * Builds the input hint for a chat from string resources, testing the personal, channel and thread
 * flags in that order so the first true one picks the template.
 */
package app.chat.interaction

import android.content.Context
import app.R
import com.belbero.model.chat.Chat
import com.belbero.model.user.User

internal class MessageHintCoroutine(
    private val context: Context
) {

    operator fun invoke(chat: Chat, user: User?): String {
        return when {

            chat.isPersonal -> {

                // A null user falls back to the chat name.
                val personName = user?.nameWithStatus() ?: chat.name
                context.getString(R.string.hint_with_name, personName)
            }

            chat.isChannel -> context.getString(R.string.hint_channel, chat.name)
            chat.isThreadChat -> context.getString(R.string.hint_thread)

            else -> context.getString(R.string.hint_with_name, chat.name)
        }
    }

}
