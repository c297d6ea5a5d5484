package deeplinks

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Opens the screen that sets the email of the account [id].
 */
@Parcelize
class SetEmailDeeplink(val id: Long) : Deeplink
