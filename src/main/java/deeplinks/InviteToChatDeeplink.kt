package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the invitation of [emails] to the chat [chatId].
 */
@Parcelize
class InviteToChatDeeplink(val emails: List<String>, val chatId: Long) : Deeplink
