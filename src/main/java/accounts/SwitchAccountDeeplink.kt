package accounts

import app.deeplink.Deeplink
import kotlinx.parcelize.Parcelize

/**
 * Asks to make the account of [userId] the current one and then to follow [deeplink] in it (a
 * link or intent that belongs to another signed-in account than the current one).
 */
@Parcelize
class SwitchAccountDeeplink(
    val userId: Long,
    val deeplink: Deeplink,
) : Deeplink
